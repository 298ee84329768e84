// Swirl: turns the image round center, by angle (radians, times 8) at the centre fading to nothing
// at radius.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
uniform vec2 imageSize;
uniform vec2 center;
uniform float radius;
uniform float angle;

void main()
{
    // distances are measured in widths of the image, so the shape stays round
    vec2 aspect = vec2(1.0, imageSize.y / imageSize.x);
    vec2 offset = (textureCoordinate - center) * aspect;
    float dist = length(offset);
    if (dist < radius) {
        float percent = (radius - dist) / radius;
        float theta = percent * percent * angle * 8.0;
        float s = sin(theta);
        float c = cos(theta);
        offset = vec2(dot(offset, vec2(c, -s)), dot(offset, vec2(s, c)));
    }
    gl_FragColor = texture2D(inputImageTexture, center + offset / aspect);
}
