// Looks each channel up in a 256x1 curve texture: pixel x of toneCurveTexture holds the output
// for input level x in its red, green and blue.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
uniform sampler2D toneCurveTexture;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 at = color.rgb * (255.0 / 256.0) + vec3(0.5 / 256.0);
    gl_FragColor = vec4(texture2D(toneCurveTexture, vec2(at.r, 0.5)).r,
                        texture2D(toneCurveTexture, vec2(at.g, 0.5)).g,
                        texture2D(toneCurveTexture, vec2(at.b, 0.5)).b,
                        color.a);
}
