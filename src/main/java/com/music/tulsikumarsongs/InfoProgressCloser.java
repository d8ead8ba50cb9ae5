package com.music.tulsikumarsongs;

/**
 * Posted when the progress dialog opens with no item waiting: closes it.
 */
class InfoProgressCloser implements Runnable
{
    private final Audio480854 activity;

    InfoProgressCloser(Audio480854 activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.removeDialog(3);
    }
}
