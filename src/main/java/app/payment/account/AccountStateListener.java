package app.payment.account;

/**
 * @brief listener for add and validate payment accout
 *
 */
public interface AccountStateListener
{
    /**
     * Receives each new state value and the handler's shared session; -1 signals failure.
     */
    void onStateChanged(int state, AccountSession session);
}
