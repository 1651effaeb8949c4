// Stand-in for FMOD's audio device (org.fmod.FMODAudioDevice), which ships with FMOD's native
// libraries. It only keeps whether output runs; no sound is produced.
package org.fmod;

public class FMODAudioDevice
{
    private boolean m_running = false;

    public synchronized void start()
    {
        m_running = true;
    }

    public synchronized void stop()
    {
        m_running = false;
    }

    public synchronized boolean isRunning()
    {
        return m_running;
    }
}
