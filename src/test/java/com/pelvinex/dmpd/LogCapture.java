package com.pelvinex.dmpd;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

/**
 * Collects what one logger prints while a program runs, as the programs print their results through slf4j.
 */
public final class LogCapture {

	private final Logger logger;
	private final ListAppender<ILoggingEvent> appender = new ListAppender<>();

	private LogCapture(Class<?> source) {
		logger = (Logger) LoggerFactory.getLogger(source.getName());
		appender.start();
		logger.addAppender(appender);
	}

	/** Runs a program and keeps what the logger of source printed meanwhile. */
	public static LogCapture during(Class<?> source, Runnable program) {
		LogCapture log = new LogCapture(source);
		try {
			program.run();
		} finally {
			log.close();
		}
		return log;
	}

	/** Every message logged so far, one a line. */
	public String text() {
		return appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.joining("\n"));
	}

	/** The rest of the first message that starts with the prefix, or null. */
	public String after(String prefix) {
		return appender.list.stream().map(ILoggingEvent::getFormattedMessage).filter(m -> m.startsWith(prefix))
				.map(m -> m.substring(prefix.length())).findFirst().orElse(null);
	}

	private void close() {
		logger.detachAppender(appender);
	}
}
