import java.util.TimerTask;

/**
 *
 * Switches splash screens at regular intervals
 */
class SplashTask extends TimerTask
{
   // VARIABLES
   private final MainCanvas canvas;

   // CONSTRUCTOR
   SplashTask(MainCanvas theCanvas)
   {
      canvas = theCanvas;
   }

   /**
    * Runs on the Timer thread each time the schedule fires.
    */
   public void run()
   {
      // change the image, and switch screens when finished
      canvas.advanceSplash();
   }
}
