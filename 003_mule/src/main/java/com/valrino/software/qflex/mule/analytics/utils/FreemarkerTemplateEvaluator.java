package com.valrino.software.qflex.mule.analytics.utils;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

public class FreemarkerTemplateEvaluator {

    /**
     * One shared configuration, set up once in the static block before any template is used.
     */
    private static Configuration configuration = new Configuration(
            Configuration.VERSION_2_3_27);
    static {
        configuration.setDefaultEncoding("UTF-8");
        // Fixes number and date formatting regardless of the host locale.
        configuration.setLocale(Locale.US);
        // Template errors reach the caller as TemplateException instead of being written into the
        // output.
        configuration
                .setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        // Directives are written as [#if] instead of <#if>.
        configuration.setTagSyntax(Configuration.SQUARE_BRACKET_TAG_SYNTAX);
        // Interpolations are written as [=x], so ${...} text in templates passes through
        // unchanged.
        configuration
                .setInterpolationSyntax(Configuration.SQUARE_BRACKET_INTERPOLATION_SYNTAX);

        // This tells Freemarker to load templates from the base class loading
        // path.
        configuration
                .setClassForTemplateLoading(FreemarkerTemplateEvaluator.class, "/");
    }

    /**
     * Common method to evaluate the values against a template file. The path to
     * the template file is relative to the Class base classpath.
     * 
     * @param templatePath - The path to the template file.
     * @param values - The values to be applied to the template.
     * @return String with the interpolated values.
     * @throws IOException
     * @throws TemplateException
     */
    public static String evaluateFileToString(final String templatePath,
            final Map<String, Object> values) throws IOException,
            TemplateException {
        // Resolved against the classpath root. A missing template raises an IOException.
        final Template template = configuration.getTemplate(templatePath);
        Writer stringWriter = new StringWriter();
        try {
            template.process(values, stringWriter);
        } finally {
            stringWriter.close();
        }
        return stringWriter.toString();
    }

    /**
     * Write a template and associated values to a target file.
     * The template path is relative to the Class base classpath.
     * 
     * @param templatePath
     * @param values
     * @param outputPath
     * @throws IOException
     * @throws TemplateException
     */
    public static void evaluateFileToFile(final String templatePath,
            final Map<String, Object> values, final String outputPath)
            throws IOException, TemplateException {
        final Template template = configuration.getTemplate(templatePath);
        // Written as UTF-8, the encoding the templates are read with.
        Writer fileWriter = new FileWriter(new File(outputPath), StandardCharsets.UTF_8);
        try {
            template.process(values, fileWriter);
        } finally {
            fileWriter.close();
        }
    }

    /**
     * Common method to evaluate the values against a template.
     * 
     * @param templateString the template to evaluate.
     * @param values - The values to be applied to the template.
     * @return String with the interpolated values.
     * @throws IOException
     * @throws TemplateException
     */
    public static String evaluateStringToString(final String templateString,
            final Map<String, Object> values) throws IOException,
            TemplateException {
        // Parsed on every call and not cached. The fixed name is what appears in error messages.
        final Template template = new Template("templateName", new StringReader(
                templateString), configuration);
        Writer stringWriter = new StringWriter();
        try {
            template.process(values, stringWriter);
        } finally {
            stringWriter.close();
        }
        return stringWriter.toString();
    }

    public static boolean hasInterpolationSyntaxForString(String templateString) {
        if (templateString == null) {
            return false;
        } else {
            // Detects only the square-bracket interpolation opener, not directives.
            return templateString.indexOf("[=") >= 0;
        }
    }
}
