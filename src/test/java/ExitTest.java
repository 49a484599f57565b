import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitFromTheMainMenuEndsTheMidlet() {
        GameCanvas canvas = Phone.toMenu();
        Phone.command(canvas.cmdExit);
        // MicroEmulator hands the phone back to its launcher once the MIDlet is destroyed.
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }
}
