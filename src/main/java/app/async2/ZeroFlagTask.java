/*
 * Sets the shared holder's state to 0 each time the task runs.
 */
package app.async2;

final class ZeroFlagTask implements Runnable {
    private final StateHolder holder;
    @Override
    public void run() {
        holder.setState(0);
    }

    ZeroFlagTask(StateHolder stateholder) {
        holder = stateholder;
    }
}
