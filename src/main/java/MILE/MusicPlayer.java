/*
 * Wraps one MMAPI Player built from the resource at resourcePath: load must succeed before play
 * has anything to start, play stops the player then starts it with a loop count, and release
 * stops, closes and drops it. Each method reports failure by returning false, not by throwing.
 */
package MILE;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer 
{
        Player player;
        String            resourcePath;
        final boolean load()
        {
            InputStream src = null;
            try 
            {
                if((src = GameCanvas.getResourceStream(resourcePath)) == null) return false;
                else
                {
                    // endsWith is case-sensitive, so a name ending in ".MID" falls to the else
                    // branch, closes the stream and returns false.
                    if(resourcePath.endsWith(".mid"))
                    {player = Manager.createPlayer(src,"audio/midi");}
                    else 
                        if(resourcePath.endsWith(".wav"))
                        {player = Manager.createPlayer(src,"audio/x-wav");}
                        else {src.close(); return false;}
                        player.prefetch();
                        // The player is prefetched before realize. src is closed after both calls,
                        // or in the catch below when either fails.
                        player.realize();
                        player.setMediaTime(0);
                        src.close();
                 }
                 return true;
            }
          catch(Exception e)
          {
              e.printStackTrace();
              try{if(src != null)src.close();}
              catch(Exception e2){}
          }
          return false;
        }
          final boolean play(int loop,int priority)
          {
               // A later play after this stop resumes from where the player stopped, since media
               // time is reset to zero only in load.
               this.stop();
               if(player != null)
               {
                   try
                   {
                          // Under MMAPI, -1 loops indefinitely and 0 throws
                          // IllegalArgumentException, which is caught and makes play return false.
                          player.setLoopCount(loop);
                          player.start();
                          return true;
                   }
                  catch(Exception e){}
               }
            return false;
          }
         final boolean stop()
         {
            if(player == null)return false;
                 else 
                 {
                     try 
                     {
                            player.stop();
                             return true;
                     } 
                     catch(Exception e){}
                }
            return false;
          }
          final boolean release()
          {
              // A false stop, including a null player, makes release return false with nothing
              // closed; after release, play and stop return false until load runs again.
              if(stop() == false)return false;
              try{player.close();}
              catch(Exception e){}
              player = null;
              return true;
          }
}
