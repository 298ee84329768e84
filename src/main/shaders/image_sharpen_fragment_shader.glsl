// Sharpens with the four direct neighbours: sharpness -4..4, 0 keeps the image. imageSize is the
// render size in pixels.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
uniform vec2 imageSize;
uniform float sharpness;

void main()
{
    vec2 dx = vec2(1.0 / imageSize.x, 0.0);
    vec2 dy = vec2(0.0, 1.0 / imageSize.y);
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 neighbours = texture2D(inputImageTexture, textureCoordinate - dx).rgb
            + texture2D(inputImageTexture, textureCoordinate + dx).rgb
            + texture2D(inputImageTexture, textureCoordinate - dy).rgb
            + texture2D(inputImageTexture, textureCoordinate + dy).rgb;
    gl_FragColor = vec4(clamp(color.rgb * (1.0 + 4.0 * sharpness) - neighbours * sharpness, 0.0, 1.0), color.a);
}
