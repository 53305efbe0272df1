/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.dataset.ClientMultiLevelDataset,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.dataset;

import java.util.List;

public class ClientMultiLevelDataset {
    private List<AbstractClientDatasetLevelNode> levelDataNodes;
    private List<AbstractClientDatasetLevel> levels;
    private int counts;

    public List<AbstractClientDatasetLevelNode> getLevelDataNodes() {
        return levelDataNodes;
    }

    public ClientMultiLevelDataset setLevelDataNodes(List<AbstractClientDatasetLevelNode> levelDataNodes) {
        this.levelDataNodes = levelDataNodes;
        return this;
    }

    public List<AbstractClientDatasetLevel> getLevels() {
        return levels;
    }

    public ClientMultiLevelDataset setLevels(List<AbstractClientDatasetLevel> levels) {
        this.levels = levels;
        return this;
    }

    public int getCounts() {
        return counts;
    }

    public ClientMultiLevelDataset setCounts(int counts) {
        this.counts = counts;
        return this;
    }
}
