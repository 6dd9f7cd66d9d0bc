/*
 * Runs the game as a MIDlet: the constructor builds the single TankGameCanvas and keeps it in the
 * static screen field, through which Bullet reads the board. Lifecycle calls go to the canvas:
 * startApp shows and resumes it, pauseApp suspends it and destroyApp stops its thread. Canvas
 * commands exit, skip ahead by setting state 2 and subState 1, or go back by setting subState 3
 * and ticker.ticks 3.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class icTank extends MIDlet implements CommandListener {
	public static Display display;
	/**
	 * Set in the constructor; Bullet reads it as icTank.screen, so bullets can only be drawn once
	 * an icTank exists.
	 */
	public static TankGameCanvas screen;
	private Command exitCommand=new Command("退出", Command.EXIT, 99);
	private Command helpCommand = new Command("", Command.HELP, 30);
	private Command skipCommand=new Command("跳过", Command.SCREEN, 1);
	private Command backCommand=new Command("返回", Command.SCREEN, 1);

	public icTank() {
		display=Display.getDisplay(this);
		screen=new TankGameCanvas(this);
		screen.setCommandListener(this);
		screen.addCommand(exitCommand);
		screen.addCommand(skipCommand);
	}
	public void startApp() throws MIDletStateChangeException {
		Display.getDisplay(this).setCurrent(screen);
		screen.resume();

	}
	public void pauseApp() {
		screen.suspend();
	}
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		screen.stopThread();
	}

	/**
	 * Same shutdown as the exit command; a refused destroy is ignored.
	 */
	void quit() {
	    try {
	      destroyApp(false);
	      notifyDestroyed();
	    }
	    catch (MIDletStateChangeException mx)   //捕获异常
	    {
	    } 
	}

	public void commandAction(Command c, Displayable s) {
		if (c == exitCommand) {
			try {
			destroyApp(false);
			notifyDestroyed();
		} catch (MIDletStateChangeException ex) {}
		} else if (c == backCommand) {
			screen.removeCommand(backCommand);
			screen.subState=3;
			screen.ticker.ticks=3;
		} else if(c==skipCommand) {
			screen.removeCommand(skipCommand);
			screen.state = 2;
			screen.subState = 1;
		}
	}

	public void hideSkipCommand() {
		screen.removeCommand(skipCommand);
	}

	public void showBackCommand() {
		screen.addCommand(backCommand);
	}

	public void hideBackCommand() {
		screen.removeCommand(backCommand);
	}
}
