package com.evdedor.android;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import site.FieldJobsSite;

/** Starts the site stand-in once for all tests and points Helper.WM_PROD_URL at it. */
class TestSite {
  static FieldJobsSite site;
  static File files;

  static FieldJobsSite start() throws IOException {
    if (site == null) {
      files = Files.createTempDirectory("site-files").toFile();
      site = new FieldJobsSite(0, files);
      Helper.WM_PROD_URL = site.url();
    }
    return site;
  }

  /** A base URL on 127.0.0.1 where nothing listens. */
  static String closedUrl() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return "http://127.0.0.1:" + socket.getLocalPort();
    }
  }
}
