// Levels: black and white (0..1) become 0 and 1; the input level mid becomes 0.5, bending the
// tones between them with a gamma curve.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
uniform float black;
uniform float mid;
uniform float white;
uniform int channel; // 1 red, 2 green, 3 blue: levels that channel alone; any other value: all three

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float range = max(white - black, 0.0001);
    vec3 t = clamp((color.rgb - vec3(black)) / range, 0.0, 1.0);
    float m = clamp((mid - black) / range, 0.01, 0.99);
    bvec3 chosen = equal(ivec3(channel), ivec3(1, 2, 3));
    gl_FragColor = vec4(mix(color.rgb, pow(t, vec3(log(0.5) / log(m))), any(chosen) ? vec3(chosen) : vec3(1.0)), color.a);
}
