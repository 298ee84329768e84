// Unsharp mask: adds the difference between the image (first input) and its blurred copy (second
// input), times intensity.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 textureCoordinate;
varying vec2 textureCoordinate2;

uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform float intensity;

void main()
{
    vec4 sharp = texture2D(inputImageTexture, textureCoordinate);
    vec3 blurred = texture2D(inputImageTexture2, textureCoordinate2).rgb;
    gl_FragColor = vec4(clamp(sharp.rgb + (sharp.rgb - blurred) * intensity, 0.0, 1.0), sharp.a);
}
