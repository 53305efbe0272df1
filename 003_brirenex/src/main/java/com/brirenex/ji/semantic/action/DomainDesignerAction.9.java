package com.brirenex.ji.semantic.action;

import com.brirenex.commons.dataset.expr.ArithmeticOperator;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.GenericFunction;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.ObjectTypeMapper;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.metaapi.CalculatedField;
import com.brirenex.commons.semantic.metaapi.MetaItem;
import com.brirenex.commons.semantic.metaapi.MetaLevel;
import com.brirenex.commons.semantic.metaapi.impl.CalculatedFieldImpl;
import com.brirenex.ji.semantic.domaindesigner.DomainDesignerConstants;
import com.brirenex.ji.semantic.domaindesigner.DomainSchema;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.webflow.execution.Event;
import org.springframework.web.util.HtmlUtils;
import org.springframework.webflow.execution.RequestContext;

/**
 * Web Flow action for the domain designer. Its validation handler answers with an HTML fragment,
 * not a flow outcome; the div id tells the client what happened.
 */
public class DomainDesignerAction extends BaseSemanticLayerAction implements BeanFactoryAware,DomainDesignerConstants{

	private MessageSource messages;

	private DomainSchema domainSchema;
    
	private ObjectTypeMapper objectTypeMapper;
	
    protected final Log log = LogFactory.getLog(getClass());
    

    /**
     * Validates a calculated field sent as JSON with name, type and expression. The result goes
     * into the ajaxResponseModel request attribute as a validationFailed div, an optional
     * validationWarning div plus a validationSuccess div, or the untouched success sentinel.
     * oldCalcFieldName is present only when an existing field is being edited.
     */
    public Event validateCalcField(RequestContext context)throws Exception{
    	context.getExternalContext().getSessionMap().asMap();
    	String calcFieldString=context.getRequestParameters().get("calculateField");
    	String oldName=context.getRequestParameters().get("oldCalcFieldName");
    	JSONObject obj = new JSONObject(calcFieldString);
		final String name = obj.getString("name");
		final String type = obj.getString("type");
        String expression = obj.getString("expression");
        
        DomainDesignerData designerData=getDesignerData(context);
        
        CalculatedFieldImpl calcField=new CalculatedFieldImpl();
        calcField.setId(name);
        calcField.setLabel(name);
        calcField.addProperty("JavaType",type);
        calcField.addProperty("itemId",name);
        calcField.initEvaluator(domainSchema.getExpressionEvaluator(), designerData.getJoinedData());
        
        calcField.setExpression(expression);
        calcField.findUsedFields();

		// Groups used fields by parent level. The number of distinct levels decides the kind of
		// field: none gives a constant, one gives a field of that table (or of its island), and
		// more than one gives a cross-table field.
		Map<MetaLevel,List<MetaItem>> tables=new HashMap();
        for(MetaItem item:calcField.getUsedFields()){
        	
        	// A constant calculated field ties the expression to no table, so it must not count as
        	// a used table.
        	if(item instanceof CalculatedField && ((CalculatedField)item).isConstant() ){
        		continue;
        	}
        	MetaLevel parentLevel=item.getParentLevel();
        	List<MetaItem> items=tables.get(parentLevel);
        	if(items==null){
        		items=new ArrayList();
        		tables.put(parentLevel, items);
        	}
        	items.add(item);
        	
        }
        
        if(tables.size()==0){
        	calcField.setIsConstant(true);
        }else if(tables.size()==1){
        	List<MetaLevel> tablesList=new ArrayList(tables.keySet());
        	MetaLevel parent=tablesList.get(0);
        	if(Boolean.parseBoolean((String) parent.getProperty("isIsland"))){
        		calcField.setIsCrossTableField(true);
        		calcField.addProperty("islandId", parent.getId());
        	}else{
        		calcField.setParentLevel(parent);
        	}
        }else if(tables.size()>1){
        	calcField.setIsCrossTableField(true);
        	for(MetaLevel level:tables.keySet()){
                // islandId comes from the island whose sub-levels contain one of the used tables.
                for(MetaLevel dataIsland:designerData.getJoinedData().getRootLevel().getSubLevels()){
               	 	if(Boolean.parseBoolean((String) dataIsland.getProperty("isIsland")))
               	 	{
               	 		if(dataIsland.getSubLevels().contains(level)){
               	 			calcField.addProperty("islandId", dataIsland.getId());
               	 			break;
               	 		}
               	 	}
                }
                if(calcField.getParentLevel()!=null){
                	break; 
                }
        	}
        }

    	Map<String,String> nonJoinedTables=new HashMap();
    	if(calcField.isCrossTableField()){
    		// Only cross-table fields can span unjoined tables, so other kinds keep an empty map.
    		nonJoinedTables=CalculatedFieldImpl.checkAllTablesIsJoined(designerData.getJoinedData(),tables);
    	}
		List<CalculatedField> cyclingLink=CalculatedFieldImpl.checkForCyclingLinks(calcField);

    	// Sentinel for "no problem found so far". Each later check runs only while the response
    	// still equals this exact string.
    	String response="\"success\"";
    	
    	try{
    		calcField.parseExpression(designerData.getJoinedData());
    		// The results are discarded, but inside the try any exception from these calls is
    		// turned into a validation message by the handlers below.
    		calcField.getExpression().toString();
    		calcField.getExpressionString();
        }catch (DomELParsingException e) {
        	StringBuffer sb=new StringBuffer();
        	sb.append("<div id='validationFailed' for='expression'>");
        	sb.append(HtmlUtils.htmlEscape(e.getMessage(messages,"DD_CALC_FIELD_VALIDATION_")));
        	sb.append("\n");
        	sb.append("</div>");
        	response=sb.toString();
          }catch (IllegalArgumentException e) {
        	  String message=e.getMessage();
        	  for(MetaItem item:calcField.getUsedFields()){
        		// The parsed expression refers to fields by their expression id with the dots
        		// removed, so the error text is matched against that form.
        		if(message.contains(CalculatedFieldImpl.getExpressionId(item).replace(".", ""))){
          		  message=messages.getMessage("DD_CALC_FIELD_VALIDATION_WRONG_TYPE_ARITHMETIC_OPERATOR", new Object[]{CalculatedFieldImpl.getExpressionId(item),item.getPropertyString("JavaType")},LocaleContextHolder.getLocale());
          		  break;
          		}
        	  }
          	StringBuffer sb=new StringBuffer();;
          	sb.append("<div id='validationFailed' for='expression'>");
          	sb.append(HtmlUtils.htmlEscape(message));
          	response=sb.append("</div>").toString();
        
          }catch (Exception e) {
          	StringBuffer sb=new StringBuffer();
          	sb.append("<div id='validationFailed' for='expression'>");
          	sb.append(messages.getMessage(
      				"DD_CALC_FIELD_VALIDATION_GENERIC",
      				null, LocaleContextHolder.getLocale()));
          	sb.append("</div>").toString();
          	response=sb.toString();
    		log.warn("Exception parsing expression '" + expression + "'", e);
          } 
    	
    	
    	
    	if(response.equals("\"success\"")){
        	StringBuffer sb=new StringBuffer();;

        	if(nonJoinedTables.size()>0){
        		sb.append("<div id='validationFailed' for='expression'>").append(
            			messages.getMessage(
            					"DD_CALC_FIELD_VALIDATION_TABLES_NOT_JOINED",
            					null, LocaleContextHolder.getLocale()));
        		for(Map.Entry<String,String> entry:nonJoinedTables.entrySet()){
        			sb.append(HtmlUtils.htmlEscape(String.valueOf(entry.getKey()))).append("  ").append(HtmlUtils.htmlEscape(String.valueOf(entry.getValue()))).append("\n");
        		}
        		sb.append("</div>");	
        		response=sb.toString();
        	}else if(cyclingLink.size()>0){
        		sb.append("<div id='validationFailed' for='expression'>").append(
            			messages.getMessage(
            					"DD_CALC_FIELD_VALIDATION_CYCLING_LINK",
            					null, LocaleContextHolder.getLocale()));
        		for(CalculatedField item:cyclingLink){
        			sb.append(HtmlUtils.htmlEscape(String.valueOf(item.getId()))).append("\n");
        		}
        		sb.append("</div>");	
        		response=sb.toString();
        	}else{
        	
        		if(!calcField.isCrossTableField() && !calcField.isConstant()){
        	    	// Swaps the level from the joined data for the level with the same id in the
        	    	// selected data, so the name check below looks at the selected data's items.
        	    	MetaLevel parent=(MetaLevel)designerData.getSelectedData().getEntityById(calcField.getParentLevel().getId());
        	    	calcField.setParentLevel(parent);
        		}
        	    
            	//check for name already used
            	boolean checkForUsedNames=true;
            	MetaItem oldField=null;
            	// When editing a field that stays under the same parent, its old entry would match
            	// its own name. The duplicate check is skipped in that case.
            	if(oldName!=null){
                	oldField=CalculatedFieldImpl.findMetaItemByExpressionId(oldName,designerData.getSelectedData(),true);
                	String newParentItemId=null;
        			if(calcField.isCrossTableField()){
        				newParentItemId="crossTablesFieldsLevel";
        			}else if(calcField.isConstant()){
        				newParentItemId="constant_fields_level";
        			}else{
        				newParentItemId=(String) calcField.getParentLevel().getProperty("itemId");
        			}
        			String oldParentItemId=(String) oldField.getParentLevel().getProperty("itemId");
            		if(newParentItemId.equals(oldParentItemId)){
            			checkForUsedNames=false;
            		}
            	}
            	
            	if(checkForUsedNames){
                    MetaLevel parent=null;
                    if(calcField.getParentLevel()==null){
        				if(calcField.isCrossTableField()){
        					parent=(MetaLevel) designerData.getSelectedData().getEntityById("crossTablesFieldsLevel");
        				}else if(calcField.isConstant()){
        					parent=(MetaLevel) designerData.getSelectedData().getEntityById("constant_fields_level");
        				}
                    }else{
                    	parent=calcField.getParentLevel();
                    }
                    
                    if(parent!=null){
                      for(MetaItem item:parent.getItems()){
                          	// itemId was set to the field name when the field was built, so this
                          	// compares names within the parent level.
                          	if((calcField.getProperty("itemId")).equals(item.getProperty("itemId"))){
              					response=new StringBuffer().append("<div id='validationFailed' for='name'>")
              							.append(messages.getMessage("DD_CALC_FIELD_VALIDATION_NAME_ALREADY_USED",null, LocaleContextHolder.getLocale()))
              							.append("</div>").toString(); 
                            	break;
                          	}
                      }
                    }
            	}
            	//end of //check for name already used

        	
        		// report the first place where the parsed expression differs from the typed one
        		if(calcField.getExpressionString().contains(",")){
           			// Blanks are stripped from both sides, and dotless ids in the generated text
           			// are turned back into dotted ids, so only real structural differences remain.
           			String originalExp=calcField.getExpressionString().replace(" ","");
           			String generatedExp= calcField.getExpression().toString();
           			for(MetaItem item:calcField.getUsedFields()){
           				generatedExp=CalculatedFieldImpl.getReplacedExpression(generatedExp,CalculatedFieldImpl.getExpressionId(item).replace(".", ""), CalculatedFieldImpl.getExpressionId(item));
           			}
          			generatedExp=generatedExp.replace(" ", "");
        			if(!originalExp.equals(generatedExp)){
        				StringBuffer failed=new StringBuffer().append("<div id='validationFailed' for='expression'>");
        				int i=0;
        				String x=null;
        				String y=null;
        				while(i<originalExp.length()){
        					x=Character.toString(originalExp.charAt(i));	
        					// The index is clamped to the last character of the generated text, so
        					// a shorter generated expression compares against its final character.
        					y=Character.toString( generatedExp.charAt(i <=generatedExp.length()-1? i:generatedExp.length()-1));
        					if(!x.equals(y)){
        						// Shows up to 5 characters on each side of the first mismatch,
        						// taken from both strings at the same offsets. A mismatch at i=3
        						// with both strings at least 9 long gives substring(0,9) of each.
        						int messageLength=10;
        						int left=messageLength/2;
        						int begin=i>=left?i-left:0;
                				int endGen=i+left<=generatedExp.length()-1?i+left:generatedExp.length()-1;
                				int endOrig=i+left<=originalExp.length()-1?i+left:originalExp.length()-1;
                				failed.append(HtmlUtils.htmlEscape(messages.getMessage("DD_CALC_FIELD_VALIDATION_CANT_RECOGNIZE_EXPRESSION", new Object[]{generatedExp.substring(begin,endGen+1),originalExp.substring(begin,endOrig+1)},LocaleContextHolder.getLocale())));
        						break;
        					}
        					i++;
        				}
        				response=failed.append("</div>").toString();
        			}
        		}

            	if(response.equals("\"success\"")){
            		ObjectType expType=null;
            		Expression calcExp=calcField.getExpression();
            		// Runs first so that every badly typed operand is reported at once. The type
            		// walk below stops at the first one.
            		Set<Expression> invalidArithmeticOperands=getInvalidArithmeticOperands(calcExp);
            		if(invalidArithmeticOperands.size()>0){
            			StringBuffer failed=new StringBuffer().append("<div id='validationFailed' for='expression'>");
            			for(Expression o:invalidArithmeticOperands){
            				String oName=o.toString();
            				MetaItem failedItem=null;
            				if(o instanceof Variable){
            					for(MetaItem item:calcField.getUsedFields()){
                    				if((CalculatedFieldImpl.getExpressionId(item).replace(".", "")).equals(o.toString())){
                    					oName=CalculatedFieldImpl.getExpressionId(item);
                    					failedItem=item;
                    					break;
                    				}
                    			}
            				}
            				failed.append(HtmlUtils.htmlEscape(messages.getMessage("DD_CALC_FIELD_VALIDATION_WRONG_TYPE_ARITHMETIC_OPERATOR", new Object[]{oName,failedItem!=null?failedItem.getPropertyString("JavaType"):objectTypeMapper.getJavaType(o.getObjectType().toString())},LocaleContextHolder.getLocale()))).append("\n");
            						
            			}
            			response=failed.append("</div>").toString();
            		}else{
                		try{
                			expType=getCalcFieldExpressionObjectType(calcExp);

                		}catch (InvalidArithmeticOperand e){
                			StringBuffer failed=new StringBuffer().append("<div id='validationFailed' for='expression'>");
                			String oName=e.getInvalidOperand().toString();
                			MetaItem failedItem=null;
                			for(MetaItem item:calcField.getUsedFields()){
                				if((CalculatedFieldImpl.getExpressionId(item).replace(".", "")).equals(oName)){
                					oName=CalculatedFieldImpl.getExpressionId(item);
                					failedItem=item;
                					break;
                				}
                			}
                			failed.append(HtmlUtils.htmlEscape(messages.getMessage("DD_CALC_FIELD_VALIDATION_WRONG_TYPE_ARITHMETIC_OPERATOR", new Object[]{oName,failedItem!=null?failedItem.getPropertyString("JavaType"):objectTypeMapper.getJavaType(e.getInvalidOperand().getObjectType().toString())},LocaleContextHolder.getLocale())));
                			response=failed.toString();
                		}catch (IllegalArgumentException e) {
                      	  String message=e.getMessage();
                      	  for(MetaItem item:calcField.getUsedFields()){
                      		if(message.contains(CalculatedFieldImpl.getExpressionId(item).replace(".", ""))){
                        		  message=messages.getMessage("DD_CALC_FIELD_VALIDATION_WRONG_TYPE_ARITHMETIC_OPERATOR", new Object[]{CalculatedFieldImpl.getExpressionId(item),item.getPropertyString("JavaType")},LocaleContextHolder.getLocale());
                        		  break;
                        		}
                      	  }
                        	StringBuffer failed=new StringBuffer().append("<div id='validationFailed' for='expression'>");;
                        	failed.append(HtmlUtils.htmlEscape(message));
                        	response=failed.append("</div>").toString();
                        }
            		}
                    if(response.equals("\"success\"")){
                    	StringBuffer warning=new StringBuffer();
                    	// A declared type that differs from the computed type is only a warning.
                    	// The field still validates, and the warning div comes before the success
                    	// div.
                    	if(expType!=null && !objectTypeMapper.getObjectType(calcField.getJavaType()).equals(expType)){
                    		warning.append("<div id='validationWarning'>");
                    		Set<String> expTypes= objectTypeMapper.getJavaTypes(expType.toString());
                    		String message=null;
                    		// One object type can map to several Java types. All of them are
                    		// listed, comma-separated.
                    		if(expTypes.size()>1){
                    			StringBuffer types=new StringBuffer();
                    			int i=0;
                    			for(String t:expTypes){
                    				if(i>0){
                    					types.append(",");
                    				}
                    				types.append(t);
                    				i++;
                    			}
                    			message=messages.getMessage("DD_CALC_FIELD_VALIDATION_CALC_FIELD_TYPE_NOT_EQUAL_EXP_TYPE_MANY", new Object[]{types.toString()},LocaleContextHolder.getLocale());
                    		}else{
                    			message=messages.getMessage("DD_CALC_FIELD_VALIDATION_CALC_FIELD_TYPE_NOT_EQUAL_EXP_TYPE_ONE", new Object[]{expTypes.toArray()[0]},LocaleContextHolder.getLocale());
                    		}
                    		warning.append(message).append("</div>");
                    	}
                    	StringBuffer success=new StringBuffer();
                    	Map<String  ,String> mapResponse=new HashMap();
                    	mapResponse.put("isCrossTable", Boolean.toString(calcField.isCrossTableField()));
                    	mapResponse.put("isConstant", Boolean.toString(calcField.isConstant()));
                    	// A real parent level takes precedence over the cross-table and constant
                    	// level ids.
                    	String parentId=null;
                    	if(calcField.isCrossTableField()){
                    		parentId="crossTablesFieldsLevel";
                    		mapResponse.put("islandId",(String) calcField.getProperty("islandId"));
                    	}
                    	if(calcField.isConstant()){
                    		parentId="constant_fields_level";
                    	}
                    	if(calcField.getParentLevel()!=null){
                    		parentId=calcField.getParentLevel().getId();
                    	}
                   		mapResponse.put("parentId", parentId);
                   		
                    	// The payload is a one-element JSON array holding isCrossTable,
                    	// isConstant, parentId and, for cross-table fields, islandId.
                    	success.append("<div id='validationSuccess'>").append(new JSONArray().put(new JSONObject(mapResponse))).append("</div>");
                    	response=new StringBuffer().append(warning).append(success).toString();
                    }
            		
               	}
        	}

        }
    	// The flow always takes the success event, even when validation failed. Failure is carried
    	// only in the response text.
    	context.getRequestScope().put("ajaxResponseModel", response);
    	return success();
    	
    }
    /**
     * Collects the operands of arithmetic operators that are neither arithmetic operators,
     * functions, nor of a valid arithmetic type. It recurses into nested operators and into
     * function arguments. Any other top-level expression yields an empty set.
     */
    private Set<Expression> getInvalidArithmeticOperands(Expression expression){
    	Set<Expression> invalidOperands=new HashSet();
    	Expression o1,o2;
		if(expression instanceof ArithmeticOperator){
			ArithmeticOperator ao=(ArithmeticOperator)expression;
			o1=ao.getOperand(0);
			o2=ao.getOperand(1);
			if((o1 instanceof ArithmeticOperator)||(o1 instanceof GenericFunction)||CalculatedFieldImpl.isArithmeticOperandTypeValid(o1)){
				invalidOperands.addAll(getInvalidArithmeticOperands(o1));
			}else{
				invalidOperands.add(o1);
			}
			if((o2 instanceof ArithmeticOperator)||(o2 instanceof GenericFunction)||CalculatedFieldImpl.isArithmeticOperandTypeValid(o2)){
				invalidOperands.addAll(getInvalidArithmeticOperands(o2));
			}else{
				invalidOperands.add(o2);
			}
		}else if(expression instanceof GenericFunction){
			GenericFunction f=(GenericFunction)expression;
	        for (Expression o : f.getOperands()) {
	        	invalidOperands.addAll(getInvalidArithmeticOperands(o));
	        }
		}
        return invalidOperands;
    }
    /**
     * Computes the numeric result type of an expression. INTEGER op INTEGER gives INTEGER, and any
     * DECIMAL gives DECIMAL; for example a+1.5 is DECIMAL. A null type (from a function) is
     * unknown and takes the other operand's type, or stays null if both are unknown. A non-numeric
     * operand throws with that operand.
     */
    private ObjectType getCalcFieldExpressionObjectType(Expression expression) throws InvalidArithmeticOperand{
    	ObjectType expType=null;
    	Expression o1,o2;
		if(expression instanceof ArithmeticOperator){
			ArithmeticOperator ao=(ArithmeticOperator)expression;
			o1=ao.getOperand(0);
			o2=ao.getOperand(1);
			ObjectType o1Type=getCalcFieldExpressionObjectType(o1);
			ObjectType o2Type=getCalcFieldExpressionObjectType(o2);
			if(!(o1Type==null || o1Type.equals(ObjectType.INTEGER) || o1Type.equals(ObjectType.DECIMAL))){
				throw new InvalidArithmeticOperand(o1);
			}
			if(!( o2Type==null || o2Type.equals(ObjectType.INTEGER) || o2Type.equals(ObjectType.DECIMAL))){
				throw new InvalidArithmeticOperand(o2);
			}

			if( o1Type==null || o2Type==null ){
				if(o1Type!=null){
					expType=o1Type;
				}else if(o2Type!=null){
					expType=o2Type;
				}
			}else if( o1Type.equals(ObjectType.INTEGER) && o2Type.equals(ObjectType.INTEGER)){
				expType= ObjectType.INTEGER;
			}else{
				expType= ObjectType.DECIMAL;
			}
			
		}else if(expression instanceof GenericFunction){
			// the result type of a function is not checked
			return null;
		}else{
	    	return expression.getObjectType();
		}
		
        return expType;
    }
    /**
     * Unchecked, so it can leave the type walk without a throws clause on every caller. It carries
     * the offending operand so the message can name the field.
     */
    class InvalidArithmeticOperand extends IllegalArgumentException{
    	private Expression invalidOperand;
    	
    	InvalidArithmeticOperand(Expression invalidOperand) {
			this.invalidOperand=invalidOperand;
		}

    	public Expression getInvalidOperand() {
    		return invalidOperand;
    	}

    	public void setInvalidOperand(Expression invalidOperand) {
    		this.invalidOperand = invalidOperand;
    	}
    }
}
