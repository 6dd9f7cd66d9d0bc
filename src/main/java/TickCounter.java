/*
 * Counts timer firings; volatile lets other threads read the count.
 */
import java.util.TimerTask;

class TickCounter extends TimerTask
{
  volatile int ticks = 0;
  public TickCounter() {}
  public void run()
  {
    ticks += 1;
  }
}
