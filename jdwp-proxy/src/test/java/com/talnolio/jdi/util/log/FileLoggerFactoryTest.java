package com.talnolio.jdi.util.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLoggerFactoryTest {

  @TempDir
  Path dir;

  @Test
  void writesCategoryLinesUnderHeaderAndKeepsExistingFile() throws Exception {
    File existing = dir.resolve("proxy.log").toFile();
    Files.writeString(existing.toPath(), "older session");

    try (FileLoggerFactory factory = new FileLoggerFactory(existing, true, "Header line")) {
      factory.getLogger("server").log("Accepted connection");
    }

    assertEquals("older session", Files.readString(existing.toPath()));
    List<String> lines = Files.readAllLines(dir.resolve("proxy.1.log"), StandardCharsets.UTF_8);
    assertEquals("Header line", lines.get(0));
    assertEquals("", lines.get(1));
    String last = lines.get(lines.size() - 1);
    assertTrue(last.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}] \\[\\d+] \\[server] Accepted connection"), last);
  }
}
