package MILE;

final class GameState 
{
    GameState() 
    {  }
    String label;
    int posX;
    int posY;
    SpriteImage owner;
    int height;
    int width;
    byte[] dataA;
    byte[] dataB;
    byte[] dataC;
    byte[] dataD;
    int offset;
    /**
     * Per-object defaults are volume 1, index 0, length 0 and limit 5; frameCount is shared by
     * every instance.
     */
    int volume = 1;
    int index = 0;
    int length = 0;
    int limit = 5;
    static int frameCount = 0;
    
}
