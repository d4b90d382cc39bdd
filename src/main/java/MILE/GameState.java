package MILE;

final class GameState 
{
    GameState() 
    {  }
    String characters;
    int gapRemainder;
    int remainderGap;
    SpriteImage atlas;
    int gapExtra;
    int lineWidth;
    byte[] glyphX;
    byte[] glyphY;
    byte[] glyphWidth;
    byte[] glyphGap;
    int fixedWidth;
    /**
     * Per-object defaults are charSpacing 1, fixedPitch 0, glyphHeight 0 and spaceWidth 5; align is
     * shared by every instance.
     */
    int charSpacing = 1;
    int fixedPitch = 0;
    int glyphHeight = 0;
    int spaceWidth = 5;
    static int align = 0;
    
}
