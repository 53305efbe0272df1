package com.brirenex.commons.datarator;

import java.io.Serializable;

/**
 * The key under which a data snapshot is kept for diagnostics. It records when it was made, the
 * bean name of the data strategy that made the data, and a grade that ranks the keys of one
 * resource: the snapshot bundle takes the strategy of the highest grade, then the latest time.
 */
public class DiagnosticCacheKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long time = System.currentTimeMillis();
    private int grade;
    private String dataStrategyBeanName;

    /**
     * @return when the key was made, in milliseconds
     */
    public long getTime() {
        return time;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public String getDataStrategyBeanName() {
        return dataStrategyBeanName;
    }

    public void setDataStrategyBeanName(String dataStrategyBeanName) {
        this.dataStrategyBeanName = dataStrategyBeanName;
    }

    @Override
    public String toString() {
        return "DiagnosticCacheKey{" + dataStrategyBeanName + ", grade " + grade + ", time " + time + "}";
    }
}
