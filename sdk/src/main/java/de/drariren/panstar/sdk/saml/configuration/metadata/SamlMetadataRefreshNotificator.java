package de.drariren.panstar.sdk.saml.configuration.metadata;

import java.io.Closeable;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.opensaml.saml.metadata.resolver.impl.HTTPMetadataResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Notificator checks for new metadata refreshes and notifies the registered listeners of that refresh.
 */
public class SamlMetadataRefreshNotificator implements Closeable
{

  private static final Logger LOG = LoggerFactory.getLogger(SamlMetadataRefreshNotificator.class);

  private final HTTPMetadataResolver metadataResolver;

  /**
   * Timer thread that polls the resolver and notifies listeners of new refresh attempts.
   */
  @SuppressWarnings("java:S1149")
  private final Timer metadataCheckTimer = new Timer("Metadata check Timer", false);

  /**
   * Timestamp of the last refresh attempt reported. It is empty until the first attempt is seen.
   */
  Optional<Instant> lastCheckedRefreshTimestamp = Optional.empty();

  private List<Consumer<MetadataRefreshRefreshNotification>> refreshListener = new CopyOnWriteArrayList<>();

  /**
   * Runs after every notification round. It is a no-op by default.
   */
  Runnable allListenerNotifiedCallable = () -> {};

  public SamlMetadataRefreshNotificator(HTTPMetadataResolver metadataResolver, Duration checkInterval)
  {
    this.metadataResolver = metadataResolver;
    // The first check always runs after 5 seconds, whatever checkInterval is. Later checks run
    // every checkInterval.
    metadataCheckTimer.scheduleAtFixedRate(new TimerTask()
    {
      @Override
      public void run()
      {
        LOG.trace("Metadata check timer started");
        checkForMetadataRefresh();
        LOG.trace("Metadata check timer finished");
      }
    }, Duration.ofSeconds(5).toMillis(), checkInterval.toMillis());
  }

  /**
   * Adds a listener for new refresh attempts to the list of listeners.
   * @param listener the listener will be executed with the given {@link MetadataRefreshRefreshNotification} containing
   * the information of the latest refresh attempt.
   */
  public void addRefreshListener(Consumer<MetadataRefreshRefreshNotification> listener)
  {
    refreshListener.add(listener);
  }

  /**
   * Removes a specific listener for new refresh attempts from this list.
   * @param listener the listener to remove
   * @return {@code true} if the listener was present and could be removed
   */
  public boolean removeRefreshListener(Consumer<MetadataRefreshRefreshNotification> listener)
  {
    return refreshListener.remove(listener);
  }

  /**
   * Removes all existing listeners of this metadata refresh notificator.
   */
  public void clearListeners()
  {
    refreshListener.clear();
  }

  private void checkForMetadataRefresh()
  {
    Instant lastRefresh = metadataResolver.getLastRefresh();
    Throwable lastFailureCause = metadataResolver.getLastFailureCause();
    // Nothing is reported until the resolver has made its first refresh attempt.
    if (lastRefresh == null)
    {
      LOG.trace("No metadata refresh cycle to check");
      return;
    }
    // An attempt already reported is skipped. If several attempts happen between two checks, only
    // the latest is reported.
    if (lastCheckedRefreshTimestamp.map(lastChecked -> !lastRefresh.isAfter(lastChecked)).orElse(false))
    {
      LOG.debug("No metadata refresh attempt was made since last check");
      lastCheckedRefreshTimestamp = Optional.of(lastRefresh);
      return;
    }
    // An attempt counts as successful only when its timestamp equals the last successful refresh.
    if (Objects.equals(metadataResolver.getLastSuccessfulRefresh(), lastRefresh))
    {
      LOG.debug("Latest metadata refresh attempt was successful");
      lastCheckedRefreshTimestamp = Optional.of(lastRefresh);
      for (Consumer<MetadataRefreshRefreshNotification> consumer : refreshListener)
      {
        consumer.accept(new MetadataRefreshRefreshNotification(lastRefresh, true, Optional.empty()));
      }
      allListenerNotifiedCallable.run();
      return;
    }
    lastCheckedRefreshTimestamp = Optional.of(lastRefresh);
    for (Consumer<MetadataRefreshRefreshNotification> consumer : refreshListener)
    {
      // The failure cause may be null, in which case the notification holds an empty Optional.
      consumer.accept(new MetadataRefreshRefreshNotification(lastRefresh, false, Optional.ofNullable(lastFailureCause)));
    }
    allListenerNotifiedCallable.run();
  }

  /**
   * Cancels the metadata check timer of this notificator.
   */
  @Override
  public void close()
  {
    metadataCheckTimer.cancel();
  }
}
