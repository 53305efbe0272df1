/*
 * A JasperReports expression built directly from a value class name and a prepared chunk array;
 * getChunks returns that same array.
 */
package com.brirenex.commons.semantic;

import net.sf.jasperreports.engine.JRExpressionChunk;
import net.sf.jasperreports.engine.base.JRBaseExpression;

public class SemanticLayerJRExpression extends JRBaseExpression {

	private JRExpressionChunk[] chunks;
	
	public SemanticLayerJRExpression(String type, JRExpressionChunk[] chunks){
		this.valueClassName = type;
		this.chunks = chunks;
	}

	public JRExpressionChunk[] getChunks() {
		return chunks;
	}
}
