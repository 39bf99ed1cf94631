import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
    
    
    
    
    
    
    
    public Display display = null;
    
    
    
    private BattleScreen screen = null;
    
    
    
    
    
    
    
    protected final void startApp()
    {
        
        
        
        display = Display.getDisplay(this);
        
        try
        {
            // startApp runs again after each pause, so the screen built on the first start is kept
            // and reused, and its loop and music start again.
            if (screen == null)
            {
                screen = new BattleScreen(this);
            }
            else
            {
                screen.resume();
            }
            
            screen.start();
            display.setCurrent(screen);
        }
        catch (Exception e)
        {
            // Start-up failures are silently ignored
        }
    }
    
    
    
    
    
    
    
    protected final void pauseApp()
    {
        screen.pause();
    }
    
    
    
    
    
    
    
    protected final void destroyApp(boolean unconditional)
    {
        quit();
    }
    
    
    
    
    
    
    
    public final void quit()
    {
        // Shared resources are released before notifyDestroyed, since the MIDlet may be unloaded
        // right after it.
        BattleScreen.release();
        
        notifyDestroyed();
    }
    
    
    
    
    
    
    
    
}
