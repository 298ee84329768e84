// Tilt shift: the band from 40% to 60% of the height stays sharp (first input) and fades over 20%
// of the height into the blurred copy (second input) above and below.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 textureCoordinate;
varying vec2 textureCoordinate2;

uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;

const float topFocusLevel = 0.4;
const float bottomFocusLevel = 0.6;
const float focusFallOffRate = 0.2;

void main()
{
    vec4 sharp = texture2D(inputImageTexture, textureCoordinate);
    vec4 blurred = texture2D(inputImageTexture2, textureCoordinate2);
    float y = textureCoordinate2.y;
    float blur = 1.0 - smoothstep(topFocusLevel - focusFallOffRate, topFocusLevel, y);
    blur += smoothstep(bottomFocusLevel, bottomFocusLevel + focusFallOffRate, y);
    gl_FragColor = mix(sharp, blurred, clamp(blur, 0.0, 1.0));
}
