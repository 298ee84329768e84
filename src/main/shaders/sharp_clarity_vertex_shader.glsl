// Hands the fragment shader a pixel and its four direct neighbours; imageSize is the render size
// in pixels.
attribute vec4 position;
attribute vec4 inputTextureCoordinate;

uniform vec2 imageSize;

varying vec2 textureCoordinate;
varying vec2 leftTextureCoordinate;
varying vec2 rightTextureCoordinate;
varying vec2 topTextureCoordinate;
varying vec2 bottomTextureCoordinate;

void main()
{
    gl_Position = position;
    vec2 dx = vec2(1.0 / imageSize.x, 0.0);
    vec2 dy = vec2(0.0, 1.0 / imageSize.y);
    textureCoordinate = inputTextureCoordinate.xy;
    leftTextureCoordinate = textureCoordinate - dx;
    rightTextureCoordinate = textureCoordinate + dx;
    topTextureCoordinate = textureCoordinate - dy;
    bottomTextureCoordinate = textureCoordinate + dy;
}
