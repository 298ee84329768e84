// Hands the fragment shader the coordinates of a pixel and of its eight neighbours. texelWidth and
// texelHeight are the size of one pixel in texture coordinates; "top" is the row above (row 0 of
// the texture is the top of the image).
attribute vec4 position;
attribute vec4 inputTextureCoordinate;

uniform float texelWidth;
uniform float texelHeight;

varying vec2 textureCoordinate;
varying vec2 leftTextureCoordinate;
varying vec2 rightTextureCoordinate;
varying vec2 topTextureCoordinate;
varying vec2 topLeftTextureCoordinate;
varying vec2 topRightTextureCoordinate;
varying vec2 bottomTextureCoordinate;
varying vec2 bottomLeftTextureCoordinate;
varying vec2 bottomRightTextureCoordinate;

void main()
{
    gl_Position = position;
    vec2 dx = vec2(texelWidth, 0.0);
    vec2 dy = vec2(0.0, texelHeight);
    textureCoordinate = inputTextureCoordinate.xy;
    leftTextureCoordinate = textureCoordinate - dx;
    rightTextureCoordinate = textureCoordinate + dx;
    topTextureCoordinate = textureCoordinate - dy;
    topLeftTextureCoordinate = textureCoordinate - dx - dy;
    topRightTextureCoordinate = textureCoordinate + dx - dy;
    bottomTextureCoordinate = textureCoordinate + dy;
    bottomLeftTextureCoordinate = textureCoordinate - dx + dy;
    bottomRightTextureCoordinate = textureCoordinate + dx + dy;
}
