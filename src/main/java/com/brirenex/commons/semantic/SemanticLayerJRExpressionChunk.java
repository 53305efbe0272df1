/*
 * A JasperReports expression chunk whose type byte and text are set straight from the constructor.
 */
package com.brirenex.commons.semantic;

import net.sf.jasperreports.engine.base.JRBaseExpressionChunk;

public class SemanticLayerJRExpressionChunk extends JRBaseExpressionChunk {
	
	public SemanticLayerJRExpressionChunk(byte type, String text){
		this.type = type;
		this.text = text;
	}
}
