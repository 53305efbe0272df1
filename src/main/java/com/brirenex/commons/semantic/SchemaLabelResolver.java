/*
 * Resolves the display label and the description of a presentation object for a locale. The
 * overloads that take no locale use the current thread's locale from LocaleContextHolder. Both
 * kinds of lookup go through getPresentationObjectText. It tries the message id in the
 * MessageSource first, then the literal text, and then a fallback. For labels the fallback is the
 * object's id; for descriptions it is null.
 */
package com.brirenex.commons.semantic;

import com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryContext;
import com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryUtil;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

import java.io.Serializable;
import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

public class SchemaLabelResolver implements Serializable
{

	private MessageSource messageSource;
	private RepositoryService repositoryService;

	public SchemaLabelResolver(MessageSource messageSource, RepositoryService repoService)
	{
		this.messageSource = messageSource;
		this.repositoryService = repoService;
	}

	public String getPresentationObjectLabel(PresentationObject po)
	{
		Locale locale = LocaleContextHolder.getLocale();
		return getPresentationObjectLabel(po, locale);
	}

	public String getPresentationObjectLabel(PresentationObject po, Locale locale)
	{
		return getPresentationObjectText(locale, po.getLabel(), po.getLabelId(), po.getId());
	}

	public String getPresentationObjectDescription(PresentationObject po)
	{
		Locale locale = LocaleContextHolder.getLocale();
		return getPresentationObjectDescription(po, locale);
	}

	public String getPresentationObjectDescription(PresentationObject po, Locale locale)
	{
		return getPresentationObjectText(locale, po.getDescription(), po.getDescriptionId(), null);
	}

	/**
	 * Example: when labelId is missing from the bundle, getMessage throws, the error is swallowed
	 * and the label "Sales" is returned. With no label either, the id is returned. A null textId
	 * or a null messageSource skips the lookup.
	 */
	private String getPresentationObjectText(Locale locale, String text, String textId, String defaultText)
	{
		String msg = null;
		if (textId != null && messageSource != null)
		{
			try
			{
				// Set up a repository context for this thread if none is present
				if (RepositoryUtil.getThreadRepositoryContext() == null)
				{
					RepositoryContext rc = new RepositoryContext();
					rc.setRepository(repositoryService);
					RepositoryUtil.setThreadRepositoryContext(rc);
				}
				msg = messageSource.getMessage(textId, null, locale);
			} catch (Exception ex)
			{
				// If we can't find the label, just ignore ...
			}
			if (msg != null) return msg;
		}

		msg = text;
		if (msg != null) return msg;
		return defaultText;
	}
}
