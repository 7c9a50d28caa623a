/*
 * Turns numeric codes carried by a ValueEvent into actions on the owning GameActivity: a scale
 * prompt, status text, a redraw, text or note editing, and a file-too-large notice.
 */
package net.mitatia.andcad_demo;

//User Interface callbacks for the activity.
final class ActivityMessageHandler implements Listener {
    final GameActivity activity;

    ActivityMessageHandler(GameActivity activity) {
        this.activity = activity;
    }

    public final void onUpdate(ValueEvent event) {
        // Codes other than 1 to 5 and 99 are ignored; code 2 uses event.text, while codes 4 and 5
        // pass event.secondValue.
        if (event.value == 1)
            GameActivity.showInputDialog(activity, "Drawing Scale", "");
        else if (event.value == 2) {
        	activity.statusLabel.setText(event.text);
        } else if (event.value == 3)
        	activity.refreshDisplay();
        else if (event.value == 4) GameActivity.editText(activity, event.secondValue);
        else if (event.value == 5)
        	activity.editNote(event.secondValue);
        else if (event.value == 99)
        	GameActivity.showFileTooLarge(activity);
    }
}
