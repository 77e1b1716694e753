/*
 * Plays audio clips and records voice clips through the Mobile Media API. Playback keeps at most
 * one Player at a time: startPlayback replaces any current one, and playerUpdate reports end, stop
 * and error back to AudioRecorderScreen. startRecording runs run() on a background thread, which
 * captures audio into memory for up to 30 seconds and updates the active screen's alert as it
 * goes. stopRecording clears the flag and ends the recording early. play and record only forward
 * to AudioRecorderScreen.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VolumeControl;

public final class AudioRecorder implements AudioDevice, PlayerListener, Runnable 
{

	private Player player;
	
	/**
	 * Guards recordThread and changes to the recording flag; run() also waits on it between
	 * progress updates.
	 */
	private Object recordLock = new Object();
	private Thread recordThread;
    /**
     * volatile because run() reads it in its loop outside the lock.
     */
    private volatile boolean recording;

	public AudioRecorder() 
	{
		super();
		this.recording = false;
	}
	
    
    //   ██████╗ ██╗      █████╗ ██╗   ██╗
    //   ██╔══██╗██║     ██╔══██╗╚██╗ ██╔╝
    //   ██████╔╝██║     ███████║ ╚████╔╝ 
    //   ██╔═══╝ ██║     ██╔══██║  ╚██╔╝  
    //   ██║     ███████╗██║  ██║   ██║   
    //   ╚═╝     ╚══════╝╚═╝  ╚═╝   ╚═╝   


	public final boolean play(final InputStream istream, final String contentType, final int volume) 
	{
		return AudioRecorderScreen.getInstance().play(istream, contentType, volume);
	}

	public final boolean startPlayback(final InputStream istream, final String contentType,
	        final int volume) 
	{
	    // A null stream plays nothing and leaves any current clip running.
	    if (istream == null) 
	    {
	        return false;
	    }

	    try 
	    {	
			// Any older clip is released first. releasePlayer leaves the field null, so a fresh
			// Player is always built below.
			if (this.player != null) 
		    {
		        releasePlayer();
		    }

	        if (this.player == null) 
	        {
	            this.player = Manager.createPlayer(istream, contentType);

	            this.player.addPlayerListener(this);

	            this.player.realize();

	            // Devices without a VolumeControl play at their own level.
	            final VolumeControl vc = (VolumeControl) this.player.getControl("VolumeControl");

	            if (vc != null) 
	            {
	                vc.setLevel(volume);
	            }

	            this.player.setLoopCount(1);

	            this.player.start();
	        }
        
			return true;
		}
        catch (final Exception e) 
        {
        	// Clears the field so the next call builds a new Player; the caller gets false.
        	this.player = null;
			MORANGE.logMessage("Audio not supported: " + e);
		}
		
        return false;
	}

	public final void stopPlayback() 
	{
	    releasePlayer();
	}

	public final void pause() 
	{
	    if (this.player != null) 
	    {
	        try 
	        {
	            this.player.stop();
	        }
	        catch (final Exception ignore) 
	        {
	        }
	    }
	}

	public final boolean resume() 
	{
	    if (this.player != null) 
	    {
	        try 
	        {
	            this.player.start();
	        }
	        catch (final Exception ignore) 
	        {
	        }
	        return true;
	    }
	    return false;
	}

	/**
	 * Synchronized and clears the field before closing, so a second call finds null and cannot
	 * close the same Player twice.
	 */
	private synchronized void releasePlayer() 
	{
		final Player current = this.player;

		if (current != null) 
		{
			// its CLOSED event may come later, from another thread: a new clip must not wait for it
			this.player = null;
			try 
			{
				current.stop();
			} 
			catch (final Exception e) 
			{
				MORANGE.logMessage("RP: " + e);
			}
			current.deallocate();
			current.close();
		}
	}

	public final void playerUpdate(final Player aPlayer, final String event, final Object eventData) 
	{
		// Filter out ghost players
	    if (aPlayer != this.player) 
	    {
	        return;
	    }
	
	    // Only events from the current Player get here. An error releases the Player and tells the
	    // screen that playback is over. End of media and stop only notify the screen and leave the
	    // Player in place.
	    if (PlayerListener.ERROR.equals(event)) 
	    {
	        final String errorData = (String) eventData;
	        MORANGE.logMessage("PlayerError: " + errorData);
	        releasePlayer();
	        AudioRecorderScreen.getInstance().stopPlayback();
	        return;
	    }
	
	    if (PlayerListener.END_OF_MEDIA.equals(event)) 
	    {
	        AudioRecorderScreen.getInstance().stopPlayback();
	        return;
	    }

	    if (PlayerListener.STOPPED.equals(event)) 
	    {
	        AudioRecorderScreen.getInstance().stopPlayback();
	        return;
	    }

	    if (PlayerListener.CLOSED.equals(event)) 
	    {
	        // Clears the field only for the current Player, which the check above ensures.
	        this.player = null;
	        return;
	    }
	}

	
	//   ██████╗ ███████╗ ██████╗ 
	//   ██╔══██╗██╔════╝██╔════╝ 
	//   ██████╔╝█████╗  ██║      
	//   ██╔══██╗██╔══╝  ██║      
	//   ██║  ██║███████╗╚██████╗ 
	//   ╚═╝  ╚═╝╚══════╝ ╚═════╝ 

	                         

	private static final int RECORD_LIMIT = 30 * 1000;
	

	public final void run() 
	{
		Player recorder = null;

		try 
   		{
			try 
	    	{
				// Capture locators are tried from the most to the least specific encoding. If the
				// plain locator also fails, its exception goes to the outer catch.
				recorder = Manager.createPlayer("capture://audio?encoding=audio/amr");
			    recorder.realize();
		    }
	    	catch (final Exception t) 
	    	{
	    		try 
		    	{
		    		recorder = Manager.createPlayer("capture://audio?encoding=amr");
			    	recorder.realize();
		     	}
		    	catch (final Exception t1) 
		    	{
		    		recorder = Manager.createPlayer("capture://audio");
					recorder.realize();
		    	}
			}

            // A device without a RecordControl throws at the next line and takes the failure path,
            // which reports null to the screen.
            final RecordControl rc = (RecordControl) recorder.getControl("RecordControl");
            final String rcType = rc.getContentType();
            
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();

            rc.setRecordStream(baos);
            rc.startRecord();

            recorder.start();

            // The alert is read once, so progress is drawn on whichever screen was active when
            // recording began. With no alert, the loop only keeps time.
            final Config currentScreen = Config.instance.activeScreen;
            final AlertHandle alert = currentScreen.alert;
                
			final long startTime = System.currentTimeMillis();
			
			while (this.recording) 
   			{
				final long now = System.currentTimeMillis();
				
				// Stops after 30 000 ms even if stopRecording is never called.
				if (now - startTime > RECORD_LIMIT) 
				{
					break;
				}
				if (alert != null) 
				{
					final int elapsed = (int) (now - startTime);
					
	                // Example: 12 000 ms in, the message shows 18 seconds left and progress is 100
	                // - 40 = 60, so the bar counts down.
	                alert.setMessage(Localizer.getString("Recording") + "... [" + 
	                		StringUtil.replaceAll(Localizer.getString("%SEC% seconds left"), "%SEC%", String.valueOf((RECORD_LIMIT - elapsed) / 1000)) + "]");
			        
			        alert.progress = 100 - (int) (elapsed * 100 / RECORD_LIMIT);
			        alert.showProgress = true;
				}
				synchronized (this.recordLock) 
				{
					try 
					{
						// Sleeps up to one second per update, but stopRecording's notifyAll wakes
						// it at once.
						this.recordLock.wait(1000);
					}
					catch (final Exception e) 
	    		    {
					}
					if (!this.recording) 
					{
						break;
					}
				}
	        }
			
			// Resets the alert's progress fields whether the loop ended by time or by stop.
			if (alert != null) 
			{
		        alert.progress = -1;
		        alert.showProgress = false;
			}

			// commit finishes writing into baos before its bytes are taken; the content type read
			// before recording goes with them.
			rc.commit();
       		recorder.close();
       		
       		MORANGE.logMessage("PMI: " + baos.size() + " " + rcType);
       		
       		AudioRecorderScreen.getInstance().onRecorded(baos.toByteArray(), rcType);
       		baos.close();
		} 
   		catch (final Exception e) 
   		{
   			MORANGE.logMessage("PMI: " + e);
   			if (recorder != null) 
   			{
   				recorder.close();
   			}
   			// A failure is reported as null data and null type, so the screen hears of failures
   			// too.
   			AudioRecorderScreen.getInstance().onRecorded(null, null);
   		}

		// Cleared last and under the lock, so startRecording accepts a new recording only after
		// this run has fully finished.
		synchronized (this.recordLock) 
		{
			this.recordThread = null;
		}
 	}
	
	public final void stopRecording() 
	{
		synchronized (this.recordLock) 
		{
			this.recording = false;
			this.recordLock.notifyAll();
		}
	}
	
	public final void startRecording() 
	{
		synchronized (this.recordLock) 
		{
			// A second start is ignored while a recording thread still exists.
			if (this.recordThread != null) 
			{
				return;
			}
			this.recording = true;
			this.recordThread = new Thread(this);
			this.recordThread.start();
		}
	}
                               
			
	public final void record(final RecordListener recordListener) 
	{
		AudioRecorderScreen.getInstance().startRecording(recordListener);
	}
}
