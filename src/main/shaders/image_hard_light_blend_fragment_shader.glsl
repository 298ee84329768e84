// Hard light blend: multiply where the second image is dark, screen where it is light, mixed in by the second image's alpha times alpha.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 textureCoordinate;
varying vec2 textureCoordinate2;

uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform float alpha;

void main()
{
    vec4 base = texture2D(inputImageTexture, textureCoordinate);
    vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);
    vec3 o = overlay.a > 0.0 ? overlay.rgb / overlay.a : vec3(0.0);
    vec3 b = base.rgb;
    vec3 blended = mix(2.0 * b * o, vec3(1.0) - 2.0 * (vec3(1.0) - b) * (vec3(1.0) - o), step(vec3(0.5), o));
    gl_FragColor = vec4(mix(b, clamp(blended, 0.0, 1.0), overlay.a * alpha), base.a);
}
