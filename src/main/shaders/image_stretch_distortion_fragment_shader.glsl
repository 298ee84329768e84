// Stretch: spreads the middle of the image out from center and squeezes the edges.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
uniform vec2 center;

void main()
{
    vec2 normCenter = 2.0 * center - 1.0;
    vec2 normCoordinate = 2.0 * textureCoordinate - 1.0 - normCenter;
    vec2 s = sign(normCoordinate);
    normCoordinate = abs(normCoordinate);
    normCoordinate = 0.5 * normCoordinate + 0.5 * smoothstep(0.25, 0.5, normCoordinate) * normCoordinate;
    normCoordinate = s * normCoordinate + normCenter;
    gl_FragColor = texture2D(inputImageTexture, normCoordinate / 2.0 + 0.5);
}
