package net.mitatia.andcad_demo;

/*
 Convenience runnable to notify UI thread when an import operation is
 complete.
 */
final class NewDrawingUiRunnable implements Runnable
{
    final DxfImportTask task;

    NewDrawingUiRunnable(final DxfImportTask task)
    {
        this.task = task;
    }

    public void run()
    {
        task.game.updateStatusView();
    }
}
