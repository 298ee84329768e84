// Clarity: sharpens with the four neighbours (sharpness -4..4), then sets the saturation (1 keeps it).
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 textureCoordinate;
varying vec2 leftTextureCoordinate;
varying vec2 rightTextureCoordinate;
varying vec2 topTextureCoordinate;
varying vec2 bottomTextureCoordinate;

uniform sampler2D inputImageTexture;
uniform float sharpness;
uniform float saturation;

const vec3 W = vec3(0.2125, 0.7154, 0.0721);

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 neighbours = texture2D(inputImageTexture, leftTextureCoordinate).rgb
            + texture2D(inputImageTexture, rightTextureCoordinate).rgb
            + texture2D(inputImageTexture, topTextureCoordinate).rgb
            + texture2D(inputImageTexture, bottomTextureCoordinate).rgb;
    vec3 sharp = clamp(color.rgb * (1.0 + 4.0 * sharpness) - neighbours * sharpness, 0.0, 1.0);
    float luminance = dot(sharp, W);
    gl_FragColor = vec4(clamp(mix(vec3(luminance), sharp, saturation), 0.0, 1.0), color.a);
}
