/*
 * MIDlet entry point. The constructor stores this instance and a new Game in static fields, then
 * calls Game.saveProgress(false). startApp shows the game and pauseApp calls hideNotify.
 */
import javax.microedition.midlet.MIDlet;

public class r6Main
    extends MIDlet
{

    public r6Main()
    {
        app = this;
        game = new Game();
        Game.saveProgress(false);
    }

    public void startApp()
    {
        game.show();
    }

    public void pauseApp()
    {
        game.hideNotify();
    }

    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }

    public static r6Main app;
    public static Game game;
}
