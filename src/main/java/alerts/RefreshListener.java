package alerts;

/**
 * Asks the alerts host to fetch the feed again (a tab's pull-to-refresh).
 */
public interface RefreshListener {
    void onRefresh();
}
