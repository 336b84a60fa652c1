/*
 * Maps each supported programming language to its display string, and uses that string both to
 * write and to read JSON, so the two directions match. LanguageSerializer writes the string, and
 * fromValue turns it back into a constant.
 */
package com.normevio.codegraph.client.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Programming language enumerations used in building graph.
 */
@JsonSerialize(using = Language.LanguageSerializer.class)
public enum Language {
  CSHARP("C#"),
  JAVA("JAVA");

  /**
   * Display string used for JSON and for toString, such as "C#" for CSHARP.
   */
  public String language;

  Language(String language) {
    this.language = language;
  }

  @JsonCreator
  public static Language fromValue(String value) {
    // Matches on the display string, ignoring case, not on the constant name. For example "c#"
    // gives CSHARP and "java" gives JAVA, but "CSHARP" throws. A null value matches nothing and
    // also throws.
    for (Language enumValue : Language.class.getEnumConstants()) {
      if (enumValue.getLanguage().equalsIgnoreCase(value)) {
        return enumValue;
      }
    }
    throw new IllegalArgumentException(value + " is invalid language");
  }

  @Override
  public String toString() {
    return getLanguage();
  }

  public String getLanguage() {
    return language;
  }

  /**
   * Language class serializer when used in POJO serialization.
   */
  static class LanguageSerializer extends StdSerializer<Language> {

    public LanguageSerializer() {
      super(Language.class);
    }

    @Override
    public void serialize(Language language, JsonGenerator jsonGenerator,
                          SerializerProvider serializerProvider) throws IOException {
      // Writes the display string rather than the constant name, which is what fromValue expects
      // when reading it back.
      jsonGenerator.writeString(language.getLanguage());
    }
  }
}
