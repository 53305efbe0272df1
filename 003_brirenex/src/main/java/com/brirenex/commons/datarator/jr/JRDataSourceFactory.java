package com.brirenex.commons.datarator.jr;

import net.sf.jasperreports.engine.JRDataSource;

public class JRDataSourceFactory {
}
