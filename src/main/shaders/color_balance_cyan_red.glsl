// Colour balance towards red (amount > 0) or cyan (amount < 0); the other two channels give way by half as much.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
uniform float amount;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    gl_FragColor = vec4(clamp(color.rgb + vec3(amount, -0.5 * amount, -0.5 * amount), 0.0, 1.0), color.a);
}
