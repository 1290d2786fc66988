/*
 * Form used for text input. Its commands go to the AppController, which is set as the listener, so
 * the form's own commandAction is not reached through that registration. textField is public and
 * starts null for other code to assign.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class InputForm extends Form
    implements CommandListener {

    public InputForm(String title, AppController controller, wikimobileMidlet midlet)
    {
        super(title);
        textField = null;
        this.controller = controller;
        this.midlet = midlet;
        setCommandListener(this.controller);
        addCommand(this.midlet.homeCommand);
        addCommand(this.midlet.selectCommand);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
    }

    AppController controller;

    wikimobileMidlet midlet;

    public TextField textField;
}
