// Hue (hslChannel 1) or saturation (hslChannel 2) blend: the first image takes that HSL component
// of the second, mixed in by the second image's alpha times alpha.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

varying vec2 textureCoordinate;
varying vec2 textureCoordinate2;

uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform int hslChannel;
uniform float alpha;

vec3 rgbToHsl(vec3 c)
{
    float maxC = max(max(c.r, c.g), c.b);
    float minC = min(min(c.r, c.g), c.b);
    float l = (maxC + minC) / 2.0;
    float d = maxC - minC;
    float h = 0.0;
    float s = 0.0;
    if (d > 0.0) {
        s = l < 0.5 ? d / (maxC + minC) : d / (2.0 - maxC - minC);
        if (maxC == c.r) {
            h = (c.g - c.b) / d + (c.g < c.b ? 6.0 : 0.0);
        } else if (maxC == c.g) {
            h = (c.b - c.r) / d + 2.0;
        } else {
            h = (c.r - c.g) / d + 4.0;
        }
        h /= 6.0;
    }
    return vec3(h, s, l);
}

float hueToRgb(float p, float q, float t)
{
    if (t < 0.0) t += 1.0;
    if (t > 1.0) t -= 1.0;
    if (t < 1.0 / 6.0) return p + (q - p) * 6.0 * t;
    if (t < 0.5) return q;
    if (t < 2.0 / 3.0) return p + (q - p) * (2.0 / 3.0 - t) * 6.0;
    return p;
}

vec3 hslToRgb(vec3 hsl)
{
    if (hsl.y <= 0.0) return vec3(hsl.z);
    float q = hsl.z < 0.5 ? hsl.z * (1.0 + hsl.y) : hsl.z + hsl.y - hsl.z * hsl.y;
    float p = 2.0 * hsl.z - q;
    return vec3(hueToRgb(p, q, hsl.x + 1.0 / 3.0), hueToRgb(p, q, hsl.x), hueToRgb(p, q, hsl.x - 1.0 / 3.0));
}

void main()
{
    vec4 base = texture2D(inputImageTexture, textureCoordinate);
    vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);
    vec3 o = overlay.a > 0.0 ? overlay.rgb / overlay.a : vec3(0.0);
    vec3 hsl = rgbToHsl(base.rgb);
    vec3 overlayHsl = rgbToHsl(o);
    if (hslChannel == 1) {
        hsl.x = overlayHsl.x;
    } else {
        hsl.y = overlayHsl.y;
    }
    gl_FragColor = vec4(mix(base.rgb, hslToRgb(hsl), overlay.a * alpha), base.a);
}
