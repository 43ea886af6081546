/*
 * Holds two fixed tables keyed by the same eight preference keys: the default prompt text for each
 * key, with placeholders written as {{name}}, and the placeholder names that text must keep. Both
 * static lookups return an empty string or an empty set for a null or unknown key, so callers
 * never receive null. The class cannot be instantiated.
 */
package com.example.vibe.core.settings;

import java.util.Map;
import java.util.Set;

/**
 * Default prompt templates plus the placeholders each template must retain.
 */
public final class PromptCatalog {

    /**
     * Map.ofEntries builds an immutable map and throws at class initialisation if a key appears
     * twice. Each text contains every placeholder listed for its key in REQUIRED_PLACEHOLDERS. For
     * example, the addCode text holds both {{context}} and {{request}}.
     */
    private static final Map<String, String> DEFAULT_TEMPLATES = Map.ofEntries(
        Map.entry("prompt.template.explainCode",
            "{{prompt}}"),
        Map.entry("prompt.template.generateCode",
            "Сгенерируй код на языке 1С для следующей задачи:\n\n{{description}}\n\nТребования:\n- Используй русский синтаксис языка 1С\n- Добавь комментарии к коду\n- Следуй стандартам разработки 1С\n"),
        Map.entry("prompt.template.fixCode",
            "Fix the following code. Identify any bugs, errors, or issues and provide the corrected version:\n\n```\n{{code}}\n```"),
        Map.entry("prompt.template.criticiseCode",
            "Review and critique the following code. Identify potential issues, suggest improvements, and highlight any best practice violations:\n\n```\n{{code}}\n```"),
        Map.entry("prompt.template.addCode",
            "Generate code for the following request. The code will be inserted at the current cursor position.\n\nContext (surrounding code):\n```\n{{context}}\n```\n\nRequest: {{request}}\n\nGenerate only the code to insert, without explanation."),
        Map.entry("prompt.template.docComments",
            "Generate documentation comments for the following 1C BSL method/procedure. Use the standard 1C documentation format with description, parameters, and return value:\n\n```bsl\n{{code}}\n```\n\nGenerate only the documentation comment block that should be placed above the method."),
        Map.entry("prompt.template.optimizeQuery",
            "Оптимизируй следующий запрос 1С (SDBL):\n\n```sdbl\n{{query}}\n```\n\nПроанализируй и предложи:\n1. **Оптимизация производительности**:\n   - Использование индексов\n   - Оптимизация соединений (JOIN)\n   - Уменьшение объёма выборки\n\n2. **Структурные улучшения**:\n   - Упрощение условий\n   - Удаление избыточных полей\n   - Оптимизация группировок\n\n3. **Лучшие практики**:\n   - Использование временных таблиц\n   - Пакетная обработка\n   - Читаемость кода\n\nПокажи оптимизированную версию запроса с комментариями.\n"),
        Map.entry("prompt.template.findSimilar",
            "Найди похожий код в кодовой базе для следующего фрагмента:\n\n```bsl\n{{code}}\n```\n\nИспользуй семантический поиск (RAG) чтобы найти:\n1. Похожие паттерны кода\n2. Примеры использования похожей логики\n3. Возможные места для переиспользования\n"));

    /**
     * Names are stored without the surrounding braces. The key set matches DEFAULT_TEMPLATES
     * exactly, so any key added to one table needs a matching entry in the other.
     */
    private static final Map<String, Set<String>> REQUIRED_PLACEHOLDERS = Map.ofEntries(
        Map.entry("prompt.template.explainCode", Set.of("prompt")),
        Map.entry("prompt.template.generateCode", Set.of("description")),
        Map.entry("prompt.template.fixCode", Set.of("code")),
        Map.entry("prompt.template.criticiseCode", Set.of("code")),
        Map.entry("prompt.template.addCode", Set.of("context", "request")),
        Map.entry("prompt.template.docComments", Set.of("code")),
        Map.entry("prompt.template.optimizeQuery", Set.of("query")),
        Map.entry("prompt.template.findSimilar", Set.of("code")));

    private PromptCatalog() {
    }

    /**
     * The null check is needed because maps built by Map.ofEntries throw NullPointerException on a
     * null lookup. An unrecognised key, such as a misspelled one, yields "" rather than an error.
     */
    public static String getDefaultTemplate(String preferenceKey) {
        if (preferenceKey == null) {
            return "";
        }
        return DEFAULT_TEMPLATES.getOrDefault(preferenceKey, "");
    }

    /**
     * Returns the immutable Set.of instance from the table, so callers cannot modify it. An
     * unknown key gives an empty set, meaning nothing is required.
     */
    public static Set<String> getRequiredPlaceholders(String preferenceKey) {
        if (preferenceKey == null) {
            return Set.of();
        }
        return REQUIRED_PLACEHOLDERS.getOrDefault(preferenceKey, Set.of());
    }
}
