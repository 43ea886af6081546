/*
 * Checks PromptCatalog's built-in prompt templates: each listed key must declare at least one
 * required placeholder, and its default template must contain each one as {{name}}. Unknown and
 * null keys give an empty template and an empty placeholder set.
 */
package com.example.vibe.core.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class PromptCatalogTest {

    @Test
    void defaultTemplatesHoldTheirPlaceholdersAndUnknownKeysGiveNothing() {
        // Set.of gives no fixed iteration order, so no check may depend on which key comes first.
        // Each failure message names the key, and the placeholder where one is involved.
        for (String key : Set.of("prompt.template.explainCode", "prompt.template.generateCode",
                "prompt.template.fixCode", "prompt.template.criticiseCode", "prompt.template.addCode",
                "prompt.template.docComments", "prompt.template.optimizeQuery", "prompt.template.findSimilar")) {
            Set<String> placeholders = PromptCatalog.getRequiredPlaceholders(key);
            assertTrue(!placeholders.isEmpty(), key);
            for (String name : placeholders) {
                assertTrue(PromptCatalog.getDefaultTemplate(key).contains("{{" + name + "}}"), key + ": " + name);
            }
        }
        // The addCode set is pinned exactly, so adding or dropping one of its placeholders fails
        // here even while the template still contains the declared ones.
        assertEquals(Set.of("context", "request"), PromptCatalog.getRequiredPlaceholders("prompt.template.addCode"));
        assertEquals("", PromptCatalog.getDefaultTemplate("prompt.template.unknown"));
        assertEquals("", PromptCatalog.getDefaultTemplate(null));
        assertEquals(Set.of(), PromptCatalog.getRequiredPlaceholders("prompt.template.unknown"));
        assertEquals(Set.of(), PromptCatalog.getRequiredPlaceholders(null));
    }
}
