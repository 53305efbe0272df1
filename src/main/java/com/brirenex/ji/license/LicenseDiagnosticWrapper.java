/*
 * Exposes license and report-run figures as diagnostic attributes: getDiagnosticData returns a map
 * from named attributes to callbacks, and each callback reads its value only when it is invoked,
 * not when the map is built. License attributes come from the LicenseManager singleton looked up
 * at build time, while the report-run attributes read the licenseReportCounter field, so that
 * counter must be set before those callbacks run. Values therefore reflect the moment a consumer
 * reads them, not the moment the map was created.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperserver.api.logging.diagnostic.domain.DiagnosticAttribute;
import com.brirenex.jasperserver.api.logging.diagnostic.helper.DiagnosticAttributeBuilder;
import com.brirenex.jasperserver.api.logging.diagnostic.service.Diagnostic;
import com.brirenex.jasperserver.api.logging.diagnostic.service.DiagnosticCallback;

import java.util.Date;
import java.util.Map;

public class LicenseDiagnosticWrapper implements Diagnostic {

    /**
     * Source of every ReportRuns attribute; package-private and null until setLicenseReportCounter
     * is called, in which case those callbacks would throw NullPointerException when invoked.
     */
    LicenseReportCounter licenseReportCounter;

    /**
     * The callbacks read this field through the enclosing instance at invocation time, so
     * replacing the counter later changes what maps built earlier report.
     */
    public void setLicenseReportCounter(LicenseReportCounter param) {
        this.licenseReportCounter = param;
    }

    /**
     * A new builder is created on each call and eighteen attributes are registered: eleven backed
     * by license data and seven by the report counter.
     */
    public Map<DiagnosticAttribute, DiagnosticCallback> getDiagnosticData() {

        // Declared final so the anonymous callbacks can capture it; the singleton is looked up
        // once per getDiagnosticData call rather than on each callback.
        final LicenseManager licenseManager = LicenseManager.getInstance();

        DiagnosticAttributeBuilder attributeBuilder = new DiagnosticAttributeBuilder();
        // Each addDiagnosticAttribute call returns a builder, which lets the registrations chain;
        // each callback's generic type matches the boxed value it returns (Boolean, String,
        // Integer or Date).
        attributeBuilder
                .addDiagnosticAttribute("IsLicenseValid", new DiagnosticCallback<Boolean>() {
                    @Override
                    public Boolean getDiagnosticAttributeValue() {
                        return licenseManager.isLicenseValid();
                    }
                })
                .addDiagnosticAttribute("SupportedFeatures", new DiagnosticCallback<String>() {
                    @Override
                    public String getDiagnosticAttributeValue() {
                        return licenseManager.getSupportedFeatureNames();
                    }
                })
                .addDiagnosticAttribute("LicenseExpirationDate", new DiagnosticCallback<String>() {
                    @Override
                    public String getDiagnosticAttributeValue() {
                        // The expiration date is reported as text already formatted by
                        // LicenseManager, unlike ReportRunsAvailableDate below, which returns a
                        // Date.
                        return licenseManager.getFormattedExpirationDate();
                    }
                })
                .addDiagnosticAttribute("ProductEditionName", new DiagnosticCallback<String>() {
                    @Override
                    public String getDiagnosticAttributeValue() {
                        return licenseManager.getProductEditionName();
                    }
                })
                .addDiagnosticAttribute("LicenseType", new DiagnosticCallback<String>() {
                    @Override
                    public String getDiagnosticAttributeValue() {
                        return licenseManager.getLicenseTypeString();
                    }
                })
                .addDiagnosticAttribute("LicenseUsersCount", new DiagnosticCallback<Integer>() {
                            @Override
                            public Integer getDiagnosticAttributeValue() {
                                return licenseManager.getLicenseUsersCount();
                            }
                        }
                )
                .addDiagnosticAttribute("LicenseCpusCount", new DiagnosticCallback<Integer>() {
                            @Override
                            public Integer getDiagnosticAttributeValue() {
                                return licenseManager.getLicenseCpusCount();
                            }
                        }
                )
                .addDiagnosticAttribute("LicenseCoresCount", new DiagnosticCallback<Integer>() {
                            @Override
                            public Integer getDiagnosticAttributeValue() {
                                return licenseManager.getLicenseCoresCount();
                            }
                        }
                )
                .addDiagnosticAttribute("LicenseEnvironmentType", new DiagnosticCallback<String>() {
                            @Override
                            public String getDiagnosticAttributeValue() {
                                return licenseManager.getLicenseEnvironmentType();
                            }
                        }
                )
                .addDiagnosticAttribute("LicenseUserCountExceeded", new DiagnosticCallback<Boolean>() {
                            @Override
                            public Boolean getDiagnosticAttributeValue() {
                                // Unlike its neighbours this calls a static LicenseManager method,
                                // so it does not go through the captured licenseManager instance.
                                return LicenseManager.isUsersCountExceeded();
                            }
                        }
                )
                .addDiagnosticAttribute("LicenseAboutToExpire", new DiagnosticCallback<Boolean>() {
                            @Override
                            public Boolean getDiagnosticAttributeValue() {
                                return licenseManager.isLicenseAboutToExpire();
                            }
                        }
                )
                .addDiagnosticAttribute("ReportRunsTotalCount", new DiagnosticCallback<Integer>() {
                            @Override
                            public Integer getDiagnosticAttributeValue() {
                                // From here on every callback reads licenseReportCounter through
                                // the enclosing instance at invocation time, not a copy taken when
                                // the map was built.
                                return licenseReportCounter.getNumberOfRuns();
                            }
                        }
                )
                .addDiagnosticAttribute("ReportRunsLimitCount", new DiagnosticCallback<Integer>() {
                            @Override
                            public Integer getDiagnosticAttributeValue() {
                                return licenseReportCounter.getLicenseExecutionsLimit();
                            }
                        }
                )
                .addDiagnosticAttribute("ReportRunsTodayCount", new DiagnosticCallback<Integer>() {
                            @Override
                            public Integer getDiagnosticAttributeValue() {
                                return licenseReportCounter.getNumberOfRunsDuringLastDay();
                            }
                        }
                )
                .addDiagnosticAttribute("ReportRunsAvailableCount", new DiagnosticCallback<Integer>() {
                            @Override
                            public Integer getDiagnosticAttributeValue() {
                                return licenseReportCounter.getNumberOfAvailableRuns();
                            }
                        }
                )
                .addDiagnosticAttribute("ReportRunsAvailableDate", new DiagnosticCallback<Date>() {
                            @Override
                            public Date getDiagnosticAttributeValue() {
                                // The only Date-typed attribute; its value is passed through from
                                // the counter unformatted.
                                return licenseReportCounter.getDateWhenRunsWillBeAvailable();
                            }
                        }
                )
                .addDiagnosticAttribute("ReportRunsAtLimitDaysCount", new DiagnosticCallback<Integer>() {
                            @Override
                            public Integer getDiagnosticAttributeValue() {
                                return licenseReportCounter.getNumberOfViolationDays();
                            }
                        }
                )
                .addDiagnosticAttribute("ReportRunsByDayList", new DiagnosticCallback<String>() {
                            @Override
                            public String getDiagnosticAttributeValue() {
                                // The per-day run breakdown is returned as whatever single string
                                // the counter composes; no formatting happens here.
                                return licenseReportCounter.getTotalRunsByDayForRPoT();
                            }
                        }
                );


        // The returned map pairs each attribute with its callback; no value has been computed yet
        // at this point.
        return attributeBuilder.build();
    }


}
