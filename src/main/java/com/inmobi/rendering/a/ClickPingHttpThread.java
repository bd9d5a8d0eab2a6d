package com.inmobi.rendering.a;

import com.inmobi.commons.core.configs.h;

/**
 * Runs one click ping on its own thread, so the caller never blocks on the config load or the
 * ping.
 */
public final class ClickPingHttpThread extends Thread {
  final /* synthetic */ c owner;
  private final boolean flag;
    private final String clickUrl;

    public ClickPingHttpThread(final c owner, final String url, final boolean flag) {
      super();
    this.owner = owner;
    this.clickUrl = url;
    this.flag = flag;
  }

  @Override
  public final void run() {
    try {
      final h config;
      com.inmobi.commons.core.configs.b.a().a(config = new h(), null);
      // A set f flag skips the ping entirely; nothing is queued or logged.
      if (!config.f) {
        // Third argument false marks an HTTP ping, unlike the WebView thread, which passes true.
        final a result = new a(this.clickUrl, this.flag, false, c.j.a + 1);
        final String logTag = c.a_4;
              StringBuilder sb = new StringBuilder("Received click (");
              sb.append(result.b);
              sb.append(") for pinging over HTTP");
          c.access$4200(this.owner, result);
      }
    }
    catch (Exception ex) {
      String logTag = c.a_4;

          StringBuilder sb = new StringBuilder("SDK encountered unexpected error in pinging click; ");
          sb.append(ex.getMessage());
          com.inmobi.commons.core.d.c.a().a(new com.inmobi.commons.core.d.b(ex));
    }
  }
}
