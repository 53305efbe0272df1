/*
 * Writes a report edited in an interactive viewer back to the repository, either into the same
 * report unit or into a new copy. Both public save methods go through applyReportUnitChanges,
 * which persists the data snapshot and serializes each design held in the report context's design
 * cache into the unit's main or local JRXML file resources. saveReport reloads the stored unit and
 * rejects it if its version differs from the caller's. saveReportAs derives the target name from
 * the label, deals with an existing destination, copies the unit and saves the copy. The
 * repository and snapshot service are injected through setters and are used on every save, so both
 * must be set first.
 */
package com.brirenex.jasperserver.jive.pro;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.jasperreports.service.DataCacheProvider;
import com.brirenex.jasperserver.api.engine.jasperreports.service.DataSnapshotPersistResult;
import com.brirenex.jasperserver.api.engine.jasperreports.service.DataSnapshotService;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.CopyDestinationExistsException;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.CopyDestinationNotReportException;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.util.RepositoryUtils;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.ReportContext;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlWriter;
import net.sf.jasperreports.repo.JasperDesignCache;
import net.sf.jasperreports.repo.JasperDesignReportResource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class StandardReportSaveService implements ReportSaveService
{
	private static final Log log = LogFactory.getLog(StandardReportSaveService.class);
	
	/**
	 * Used to load, copy, delete, create and save repository resources.
	 */
	private RepositoryService repository;
	/**
	 * Persists the data held in the report context and reports the resulting snapshot id.
	 */
	private DataSnapshotService dataSnapshotService;
	private DataCacheProvider dataCacheProvider;
	
	/**
	 * Saves the current report as modified by a Jive viewer.
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public ReportUpdateResult saveReport(
			ExecutionContext context, 
			ReportContext reportContext, 
			ReportUnit reportUnit
			)
	{
		// Works on a fresh repository copy, so an out-of-date caller unit fails here before
		// anything is persisted.
		ReportUnit repositoryRU = loadRepositoryReportUnit(context, reportUnit);

		// False keeps the unit's current snapshot id, and the caller's URI is the design-cache key
		// that marks the main report.
		ReportUpdateResult result = applyReportUnitChanges(context, reportContext, repositoryRU, false, reportUnit.getURIString());
		// Only design or snapshot-id changes touch the unit itself, so NO_CHANGES and
		// SNAPSHOT_UPDATED skip the repository save.
		if (result == ReportUpdateResult.REPORT_UPDATED){
			if (log.isDebugEnabled())
			{
				log.debug("saving report unit " + repositoryRU.getPath());
			}

			getRepository().saveResource(context, repositoryRU);
		}
		
		return result;
	}

	/**
	 * Persists the data snapshot and writes the cached report designs into the report unit.
	 */
	protected ReportUpdateResult applyReportUnitChanges(
			ExecutionContext context,
			ReportContext reportContext, 
			ReportUnit reportUnit, 
			boolean copyDataSnapshot,
			String originalReportUri
			)
	{
		boolean dirtyReportUnit = false;
		
		Long currentSnapshotId = reportUnit.getDataSnapshotId();
		// A copy passes null instead of the unit's snapshot id, so the source unit's snapshot id
		// is not handed to the snapshot service.
		Long existingSnapshotId = copyDataSnapshot ? null : reportUnit.getDataSnapshotId();
		DataSnapshotPersistResult dataSnapshotResult = getDataSnapshotService().persistDataSnapshot(context, reportContext, existingSnapshotId);
		Long savedSnapshotId = dataSnapshotResult.getSavedSnapshotId();
		
		// Null-safe inequality: current 5 and saved 5 leave the unit clean; current null and saved
		// 7, or current 5 and saved null, store the new id and mark the unit dirty.
		if (currentSnapshotId == null ? savedSnapshotId != null : savedSnapshotId == null || !currentSnapshotId.equals(savedSnapshotId))
		{
			reportUnit.setDataSnapshotId(savedSnapshotId);
			dirtyReportUnit = true;
		}

		// The cache belongs to the report context and holds every design the viewer edited, keyed
		// by report URI.
		JasperDesignCache designCache = JasperDesignCache.getInstance(DefaultJasperReportsContext.getInstance(), reportContext);
		@SuppressWarnings("deprecation")
		Map<String,JasperDesignReportResource> cachedReports = designCache.getCachedResources();
		
		for (Iterator<Map.Entry<String,JasperDesignReportResource>> cacheIterator = cachedReports.entrySet().iterator(); cacheIterator.hasNext();)
		{
			Map.Entry<String,JasperDesignReportResource> cachedEntry = cacheIterator.next();
			String reportUri = cachedEntry.getKey();
			JasperDesignReportResource cacheResource = cachedEntry.getValue();
			JasperDesign cacheReport = cacheResource.getJasperDesign();
			
			// Entries without a loaded design are skipped and do not mark the unit dirty.
			if (cacheReport != null)
			{
				if (log.isDebugEnabled())
				{
					log.debug("found cached report design at " + reportUri);
				}
				
				// The main report is matched by exact URI; any other key must have the form
				// repo:name, and one that does not throws, stopping the whole save.
				if (reportUri.equals(originalReportUri)){
					updateMainJRXML(context, reportUnit, cacheReport);
					dirtyReportUnit = true;
				} else {
					String localName = localResourceName(reportUri);
					if (localName == null) {
						throw new JSException("Cannot save JRXML at URI " + reportUri);
					}

					updateLocalJRXML(reportUnit, localName, cacheReport);
					dirtyReportUnit = true;
				}
			}
		}
		
		ReportUpdateResult result;
		// Design changes take precedence. A changed snapshot with an unchanged id and no edited
		// designs yields SNAPSHOT_UPDATED.
		if (dirtyReportUnit){
			result = ReportUpdateResult.REPORT_UPDATED;
		} else if (dataSnapshotResult.isChanged()){
			result = ReportUpdateResult.SNAPSHOT_UPDATED;
		} else {
			result = ReportUpdateResult.NO_CHANGES;
		}

		return result;
	}

	/**
	 * Loads the original report unit from the repository.
	 */
	protected ReportUnit loadRepositoryReportUnit(ExecutionContext context, ReportUnit reportUnit)
	{
		ReportUnit repositoryRU = (ReportUnit) getRepository().getResource(context, reportUnit.getURIString(), ReportUnit.class);
		if (repositoryRU == null)
		{
			throw new JSException("Report unit not found at " + reportUnit.getURIString());
		}
		
		// Optimistic locking: a different stored version means another save happened since the
		// caller loaded the unit, so the edit is refused rather than overwriting it.
		if (repositoryRU.getVersion() != reportUnit.getVersion()){
			throw new JSException("Report unit has been modified after it was loaded");
		}
		
		return repositoryRU;
	}
	
	/**
	 * Saves a copy of the current report as modified by a Jive viewer.
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public String saveReportAs(
			ExecutionContext context, 
			ReportContext reportContext, 
			ReportUnit reportUnit,
			String folderURI, 
			String label, 
			String description,
			boolean overwrite
			) throws CopyDestinationExistsException
	{
		// Each character outside letters, digits, underscore, dot and hyphen becomes an
		// underscore, e.g. "Sales Q1/2" gives "Sales_Q1_2".
		String copyName = makeResourceName(label);
		String copyURI = RepositoryUtils.concatenatePath(folderURI, copyName);
		
		// check whether the destination already exists and handle overwrite
		FilterCriteria criteria = FilterCriteria.createFilter();
		criteria.addFilterElement(FilterCriteria.createResourceURIFilter(copyURI));
		@SuppressWarnings("deprecation")
		List<ResourceLookup> resources = getRepository().loadResourcesList(context, criteria);
		// Only the first match is examined. A non-report destination is refused even when
		// overwrite is true.
		if (resources != null && !resources.isEmpty()){
			ResourceLookup resource = resources.get(0);
			if (!ReportUnit.class.getName().equals(resource.getResourceType())){
				throw new CopyDestinationNotReportException(copyURI);
			}
			
			if (!overwrite){
				throw new CopyDestinationExistsException(copyURI);
			}
			
			if (log.isDebugEnabled())
			{
				log.debug("deleting existing resource " + copyURI);
			}
			
			// The existing report is removed so that the copy can be created at the same URI.
			getRepository().deleteResource(context, copyURI);
		}
		
		// The copy is taken from the source at the caller's version.
		ReportUnit reportUnitCopy = (ReportUnit) getRepository().makeResourceCopy(
				context, 
				reportUnit.getURIString(), 
				reportUnit.getVersion(),
				ReportUnit.class, 
				copyURI
				);
		if (reportUnitCopy == null)
		{
			throw new JSException("Report unit not found at " + reportUnit.getURIString());
		}

		reportUnitCopy.setLabel(label);
		if (description != null){
			reportUnitCopy.setDescription(description);
		}
		// The source URI is passed because the cached designs are keyed by the source's URIs; the
		// result is ignored because the copy is always saved.
		applyReportUnitChanges(context, reportContext, reportUnitCopy, true, reportUnit.getURIString());
		if (log.isDebugEnabled())
		{
			log.debug("saving report unit copy of " + reportUnit.getURIString() + " at " + copyURI);
		}
		getRepository().saveResource(context, reportUnitCopy);
		
		return copyURI;
	}
	
	protected void updateMainJRXML(ExecutionContext context, ReportUnit reportUnit, JRReport report)
	{
		if (log.isDebugEnabled())
		{
			log.debug("saving main JRXML for " + reportUnit.getPath());
		}
		
		ResourceReference mainReport = reportUnit.getMainReport();
		// A main report that references a repository file is turned into a new local file
		// resource, so the edited JRXML is stored inside this unit instead of in the referenced
		// file.
		if (!mainReport.isLocal())
		{
			mainReport.setReference(null);
			FileResource localResource = (FileResource) getRepository().newResource(context, FileResource.class);
			localResource.setName("Main_report");
			localResource.setLabel("Main report");
			mainReport.setLocalResource(localResource);
		}
		
		FileResource resource = (FileResource) mainReport.getLocalResource();
		updateJRXML(resource, report);
	}

	protected void updateLocalJRXML(ReportUnit reportUnit, String localName, JRReport report)
	{
		if (log.isDebugEnabled())
		{
			log.debug("saving local JRXML " + localName + " for " + reportUnit.getPath());
		}
		
		FileResource resource = null;
		List<ResourceReference> localResources = reportUnit.getResources();
		if (localResources != null)
		{
			for (ResourceReference resourceRef: localResources)
			{
				// The first local resource whose name matches receives the design.
				if (resourceRef.isLocal() && localName.equals(resourceRef.getLocalResource().getName()))
				{
					resource = (FileResource)resourceRef.getLocalResource();
					break;
				}
			}
		}
		
		// A repo: name with no matching local resource aborts the save instead of adding a new
		// resource.
		if (resource == null){
			throw new JSException("Did not find local resource with name " + localName + " for report " + reportUnit.getPath());
		}

		updateJRXML(resource, report);
	}
	
	protected void updateJRXML(FileResource resource, JRReport report)
	{
		// Clearing the reference URI makes the resource carry its own data.
		resource.setReferenceURI(null);
		JRXmlWriter writer = new JRXmlWriter(DefaultJasperReportsContext.getInstance());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			// Written as UTF-8 XML into memory; a JRException is rethrown as the unchecked
			// JSException.
			writer.write(report, out, "UTF-8");
		}
		catch (JRException e)
		{
			throw new JSException(e);
		}
		resource.setData(out.toByteArray());
	}
	
	/**
	 * Used with matches(), so the whole URI must fit: "repo:chart.jrxml" yields "chart.jrxml",
	 * while "repo:/a/b.jrxml" yields null because of the slash.
	 */
	protected static final Pattern LOCAL_RESOURCE_URI_PATTERN = Pattern.compile("repo:([^/]+)");
	protected static final int LOCAL_RESOURCE_URI_GROUP = 1;
	
	protected String localResourceName(String uri)
	{
		Matcher matcher = LOCAL_RESOURCE_URI_PATTERN.matcher(uri);
		String name = null;
		if (matcher.matches()){
			name = matcher.group(1);
		}
		return name;
	}
	
	protected static final Pattern PATTERN_RESOURCE_NAME_REPLACE = Pattern.compile("[^\\p{L}\\p{N}_.-]");
	
	protected String makeResourceName(String label)
	{
		return PATTERN_RESOURCE_NAME_REPLACE.matcher(label).replaceAll("_");
	}
	
	public RepositoryService getRepository()
	{
		return repository;
	}

	public void setRepository(RepositoryService repository)
	{
		this.repository = repository;
	}

	public DataSnapshotService getDataSnapshotService()
	{
		return dataSnapshotService;
	}

	public void setDataSnapshotService(DataSnapshotService dataSnapshotService)
	{
		this.dataSnapshotService = dataSnapshotService;
	}

	public DataCacheProvider getDataCacheProvider()
	{
		return dataCacheProvider;
	}

	public void setDataCacheProvider(DataCacheProvider dataCacheProvider)
	{
		this.dataCacheProvider = dataCacheProvider;
	}
}
