/*
 * A data set reference defined by a join string, whose target data set and join info are derived
 * on demand. init parses the join string with the expression evaluator, marks the join complex or
 * not, and takes the reference id from the parsed join's target. getBaseDataSet, getJoinInfo and
 * equals run init whenever that state is still unset. Only a reference with a joining data set can
 * be initialised.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.dataset.expr.JoinInfo;
import com.brirenex.commons.xml.EasyXML;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JoinedDataSetReference extends DataSetReference
{
    private static final Log log = LogFactory.getLog(JoinedDataSetReference.class);

    private String joinString;

	private void init(){
        AbstractSemanticLayerDataSet joining = (AbstractSemanticLayerDataSet)getJoiningDataSet();

        if(joining == null){
            throw new IllegalArgumentException("JoinedDataSetReference can only be used in <joinedDataSetList>");
        }

		JoinInfo ji;
		try{
			// A parse failure is rethrown with the join string in its message.
			ji = getExpressionEvaluator().parseJoinString(joinString);
		}catch(Exception e){
			throw new IllegalArgumentException("exception parsing join string '" + joinString + "'", e);
		}
        ji.setIsComplexJoin(getHasComplexJoins());
		setReferenceId(ji.getToDataSetId());
		setJoinInfo(ji);

		if(log.isDebugEnabled()){
            log.debug(">>>>>>>>   init() <joinedDataSetRef> toDataSetId()='"+ ji.getToDataSetId() +"' joinString='" + joinString + "', for baseClass DataSetReference with  id='" + getId()  + "', JoinInfo.isComplexJoin=" + ji.getIsComplexJoin());
        }

	}
	
	@Override
	public AbstractSemanticLayerDataSet getBaseDataSet() {
		if (super.getReferenceId() == null){
			init();
		}
		return super.getBaseDataSet();
	}

	@Override
	@EasyXML.MapToNone
	public JoinInfo getJoinInfo() {
		if (super.getJoinInfo() == null){
			init();
		}
		return super.getJoinInfo();
	}

    @EasyXML.MapToElement
	public String getJoinString() {
		return joinString;
	}

	public void setJoinString(String joinString) {
		this.joinString = joinString;
	}
	
	/**
	 * Both sides are initialised first so their reference ids can be compared; for complex joins
	 * the parsed join expression strings must match, otherwise the raw join strings must be
	 * exactly equal.
	 */
	public boolean equals(Object o){
		if (!(o instanceof JoinedDataSetReference)){
			return false;
		}
		JoinedDataSetReference jdsr = (JoinedDataSetReference)o;
        log.debug(" ================  JoinedDataSetReference " + this.getId() + " equals called on target " + jdsr.getId());
		if (jdsr.getReferenceId() == null){
			jdsr.init();
		}
		if (getReferenceId() == null){
			init();
		}
		if (jdsr.getReferenceId().equals(getReferenceId())){
            if(this.getHasComplexJoins())
            {
                if(jdsr.getJoinInfo().getJoinExpressionString().equals(this.getJoinInfo().getJoinExpressionString()))
                {
                    return true;
                }
            }
            else if (jdsr.getJoinString().equals(this.joinString)){
			    return true;
            }
		}
		return false;
	}

	/**
	 * Reads the join info through super so printing does not trigger parsing.
	 */
	public String getDetailString() {
		return "JoinedDataSetReference.  " +
				"joiningDataSet='" + getJoiningDataSet() + "',  " +
				"joinInfo='" + super.getJoinInfo() + "'";
	}
}
