package net.mitatia.andcad_demo;

/*
 Supporting runnable for UI thread to update drawing when background thread
 for file opening has completed.
 */
final class OpenFileUiRunnable implements Runnable
{
    final FileOpenTask task;

    OpenFileUiRunnable(final FileOpenTask task)
    {
        this.task = task;
    }

    public void run()
    {
        task.game.updateStatusView();
    }
}
