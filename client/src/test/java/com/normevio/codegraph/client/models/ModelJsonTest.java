/*
 * Checks how Sandbox and Build read the status and language strings the service sends. A
 * lower-case status is accepted, and the language arrives as "c#". An unknown status, or the
 * constant name CSHARP as the language, fails with JsonMappingException.
 */
package com.normevio.codegraph.client.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.normevio.codegraph.client.core.impl.Sandbox;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class ModelJsonTest {

  /**
   * findAndRegisterModules registers the Jackson modules found on the classpath, such as Java time
   * support for Build's OffsetDateTime fields.
   */
  private final ObjectMapper objectMapper = new ObjectMapper().findAndRegisterModules();

  @Test
  void readsStatusAndLanguageAsTheServiceSendsThemAndRejectsUnknownOnes() throws Exception {
    assertEquals(SandboxStatus.ACTIVE,
        objectMapper.readValue("{\"status\": \"active\"}", Sandbox.class).getStatus());
    assertEquals(Language.CSHARP,
        objectMapper.readValue("{\"language\": \"c#\"}", Build.class).getLanguage());

    assertThrows(JsonMappingException.class,
        () -> objectMapper.readValue("{\"status\": \"PAUSED\"}", Sandbox.class));
    assertThrows(JsonMappingException.class,
        () -> objectMapper.readValue("{\"language\": \"CSHARP\"}", Build.class));
  }
}
