// Cartoon: pixels whose Sobel edge strength passes threshold turn black, the rest keep their
// colour reduced to quantizationLevels steps per channel.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 textureCoordinate;
varying vec2 leftTextureCoordinate;
varying vec2 rightTextureCoordinate;
varying vec2 topTextureCoordinate;
varying vec2 topLeftTextureCoordinate;
varying vec2 topRightTextureCoordinate;
varying vec2 bottomTextureCoordinate;
varying vec2 bottomLeftTextureCoordinate;
varying vec2 bottomRightTextureCoordinate;

uniform sampler2D inputImageTexture;
uniform float threshold;
uniform float quantizationLevels;

const vec3 W = vec3(0.2125, 0.7154, 0.0721);

float lum(vec2 coordinate)
{
    return dot(texture2D(inputImageTexture, coordinate).rgb, W);
}

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float tl = lum(topLeftTextureCoordinate);
    float t = lum(topTextureCoordinate);
    float tr = lum(topRightTextureCoordinate);
    float l = lum(leftTextureCoordinate);
    float r = lum(rightTextureCoordinate);
    float bl = lum(bottomLeftTextureCoordinate);
    float b = lum(bottomTextureCoordinate);
    float br = lum(bottomRightTextureCoordinate);
    float h = (tr + 2.0 * r + br) - (tl + 2.0 * l + bl);
    float v = (bl + 2.0 * b + br) - (tl + 2.0 * t + tr);
    float magnitude = length(vec2(h, v));
    vec3 posterized = floor(color.rgb * quantizationLevels + 0.5) / quantizationLevels;
    gl_FragColor = vec4(posterized * (1.0 - step(threshold, magnitude)), color.a);
}
