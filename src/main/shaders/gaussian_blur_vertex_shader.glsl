// Blur pass set-up. texelWidthOffset and texelHeightOffset carry the image size in pixels (as
// ClarityUnsharpFilter passes them); neighbours are blurSize pixels apart.
attribute vec4 position;
attribute vec4 inputTextureCoordinate;

uniform float texelWidthOffset;
uniform float texelHeightOffset;
uniform float blurSize;

varying vec2 textureCoordinate;
varying vec2 blurStep;

void main()
{
    gl_Position = position;
    textureCoordinate = inputTextureCoordinate.xy;
    blurStep = blurSize * vec2(1.0 / texelWidthOffset, 1.0 / texelHeightOffset);
}
