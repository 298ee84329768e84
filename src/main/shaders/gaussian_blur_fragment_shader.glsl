// One 3x3 Gaussian blur pass (weights 1 2 1 / 2 4 2 / 1 2 1).
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 textureCoordinate;
varying vec2 blurStep;

uniform sampler2D inputImageTexture;

void main()
{
    vec2 dx = vec2(blurStep.x, 0.0);
    vec2 dy = vec2(0.0, blurStep.y);
    vec4 sum = texture2D(inputImageTexture, textureCoordinate) * 4.0;
    sum += (texture2D(inputImageTexture, textureCoordinate - dx) + texture2D(inputImageTexture, textureCoordinate + dx)
            + texture2D(inputImageTexture, textureCoordinate - dy) + texture2D(inputImageTexture, textureCoordinate + dy)) * 2.0;
    sum += texture2D(inputImageTexture, textureCoordinate - dx - dy) + texture2D(inputImageTexture, textureCoordinate + dx - dy)
            + texture2D(inputImageTexture, textureCoordinate - dx + dy) + texture2D(inputImageTexture, textureCoordinate + dx + dy);
    gl_FragColor = sum / 16.0;
}
