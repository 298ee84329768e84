// Pinch: pulls the image in towards center within radius (scale sets the strength; below 0 it
// pushes out).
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
uniform float scale;

void main()
{
    // distances are measured in widths of the image, so the shape stays round
    vec2 aspect = vec2(1.0, imageSize.y / imageSize.x);
    vec2 offset = textureCoordinate - center;
    float dist = length(offset * aspect);
    vec2 coordinate = textureCoordinate;
    if (dist < radius) {
        float percent = 1.0 + ((0.5 - dist) / 0.5) * scale;
        coordinate = center + offset * percent;
    }
    gl_FragColor = texture2D(inputImageTexture, coordinate);
}
