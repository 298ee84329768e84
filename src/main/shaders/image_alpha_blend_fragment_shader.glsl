// Lays the second image over the first by its own alpha times mixturePercent.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 textureCoordinate;
varying vec2 textureCoordinate2;

uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform float mixturePercent;

void main()
{
    vec4 base = texture2D(inputImageTexture, textureCoordinate);
    vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);
    vec3 o = overlay.a > 0.0 ? overlay.rgb / overlay.a : vec3(0.0);
    gl_FragColor = vec4(mix(base.rgb, o, overlay.a * mixturePercent), base.a);
}
