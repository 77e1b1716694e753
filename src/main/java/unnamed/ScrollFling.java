/*
 * Turns pointer press, drag and release into taps, long presses, drag scrolling and flings on one
 * ItemScreen, so setTarget must come first. A press starts a long-press wait, and a release after
 * movement within 500 ms starts a fling. Each job runs on its own shared TaskQueue and comes back
 * through onResult, identified by its token. waitLock and the volatile pressed and remainingSteps
 * fields coordinate the pointer thread with these workers.
 */
package unnamed;

public final class ScrollFling implements ResponseListener
{
  private ItemScreen scrollTarget;
  private static final TaskQueue pressQueue = new TaskQueue();
  private static final TaskQueue flingQueue = new TaskQueue();

  private final Object pressToken = new Object();
  private final Object flingToken = new Object();

  private int lastY = -1;
  private long duration = 0;
  private int distance = 0;

  private long startTime = 0;
  private int startY = -1;
  private int startX = -1;
  private boolean moved = false;
  private volatile boolean pressed = false;

  private boolean skipTap = false;
  /**
   * Movement threshold in pixels, a thirty-second of the screen width, e.g. 7 on a 240 wide
   * screen; static, so shared by all instances.
   */
  private static int touchSlop;
  private final Object waitLock = new Object();
  /**
   * Subtracted from remainingSteps on each fling frame.
   */
  private int stepSize = 10;
  private volatile int remainingSteps;

  public final void setTarget( ItemScreen target )
  {
    scrollTarget = target;
    touchSlop = Config.width / 32;
  }

  // Treats a press held for 300 ms without release or movement as a long press.
  private void waitAndPress()
  {
    try
    {
      long t = System.currentTimeMillis();
      synchronized( waitLock )
      {
        if( pressed )
        {
          waitLock.wait( 300 );
        }
      }
      if( pressed && System.currentTimeMillis() - t >= 300 )
      {
        scrollTarget.handlePointer( startX, startY, 1 );
      }
    }
    catch( Exception e )
    {
    }
  }

  /**
   * A press within 500 ms of the previous one is ignored. A press during a fling stops it by
   * zeroing remainingSteps, and the release that follows is not treated as a tap.
   */
  public final void startDrag( int x, int y )
  {
    if( startTime > 0 && System.currentTimeMillis() - startTime <= 500 )
    {
      return;
    }
    pressed = true;
    if( remainingSteps <= 0 )
    {
      pressQueue.enqueue( this, pressToken );
    }
    else
    {
      skipTap = true;
    }
    startTime = System.currentTimeMillis();
    startX = x;
    startY = y;
    moved = false;
    duration = 0;
    distance = 0;
    remainingSteps = 0;
    lastY = y;
  }

  /**
   * Clearing pressed under waitLock wakes the long-press wait early. Duration is at least 1 ms, so
   * the fling speed never divides by zero.
   */
  public final void endDrag( int x, int y )
  {
    synchronized( waitLock )
    {
      pressed = false;
      waitLock.notifyAll();
    }
    duration = Math.max( 1, System.currentTimeMillis() - startTime );
    distance = y - startY;
    startTime = 0;
    startY = 0;
    startX = 0;
    // A move released within 500 ms flings; a release without movement is a tap unless the press
    // stopped a fling.
    if( moved && duration <= 500 )
    {
      flingQueue.enqueue( this, flingToken, true );
    }
    else
    {
      if( !moved )
      {
        if( skipTap )
        {
          skipTap = false;
        }
        else
        {
          scrollTarget.handlePointer( x, y, 3 );
        }
      }
    }
    moved = false;
    lastY = -1;
  }

  public final void moveDrag( int x, int y )
  {
    if( x < 0 || x >= Config.height - ItemScreen.getTopOffset() )
    {
      return;
    }
    // Movement beyond touchSlop on either axis counts as a drag and wakes the long-press wait,
    // which then sees under 300 ms elapsed.
    moved = Math.abs( startX - x ) > touchSlop || Math.abs( startY - y ) > touchSlop;
    if( moved )
    {
      synchronized( waitLock )
      {
        waitLock.notifyAll();
      }

      if( lastY >= 0 )
      {
        // Scrolls twice the finger movement, e.g. moving from y 200 to 190 adds 20 to the offset.
        scrollTarget.scrollTo( scrollTarget.offset + ( lastY - y ) * 2 );
        if( !scrollTarget.isItemVisible( scrollTarget.getFocusedItem() ) )
        {
          scrollTarget.setFocusedIndex( -1 );
        }
      }
    }
    lastY = y;
  }

  // Keeps scrolling with decreasing speed until it runs out or the target changes.
  private void flingStep()
  {
    // Starts at the drag speed in pixels per second, e.g. 300 px in 150 ms gives 2000, which loses
    // stepSize each 20 ms frame: about 200 frames.
    remainingSteps = Math.abs( ( distance * 1000 ) / (int) duration );
    ItemScreen target = scrollTarget;
    int direction = distance > 0 ? -1 : 1;
    long last = System.currentTimeMillis();
    // Stops when the speed runs out, a new press zeroes it, or setTarget switches screens.
    while( remainingSteps > 0 && target == scrollTarget )
    {
      int delta = direction * Math.max( 1, (int) ( ( System.currentTimeMillis() - last ) * remainingSteps / 1000 ) );
      last = System.currentTimeMillis();
      target.scrollTo( target.offset + delta );
      ItemScreen.painter.flush();
      remainingSteps -= stepSize;
      try
      {
        Thread.sleep( 20 );
      }
      catch( java.lang.Exception e )
      {
      }
    }
  }

  /**
   * Runs on the queue's worker thread; the token tells which job it is.
   */
  public void onResult( TaskQueue queue, Object data )
  {
    if( data == pressToken )
    {
      waitAndPress();
    }
    else
    {
      if( data == flingToken )
      {
        flingStep();
      }
    }
  }

}
