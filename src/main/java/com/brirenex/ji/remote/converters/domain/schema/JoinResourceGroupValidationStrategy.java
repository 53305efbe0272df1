/*
 * Validates join groups by adding two checks to the base group validation and returning every
 * problem found as a list instead of throwing. The string form of the join info goes to the
 * profile attribute validator with a join-specific error code. Then validateJoinInfo adds an error
 * when the join info is missing or has no joins.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.jasperserver.api.metadata.user.service.impl.ProfileAttributesValidator;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.ClientProperty;
import com.brirenex.jasperserver.dto.resources.domain.JoinInfo;
import com.brirenex.jasperserver.dto.resources.domain.JoinResourceGroupElement;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class JoinResourceGroupValidationStrategy extends AbstractResourceGroupValidationStrategy<JoinResourceGroupElement> {
	@Resource
	private ProfileAttributesValidator profileAttributesValidator;

	@Override
	public List<Exception> validate(JoinResourceGroupElement value) {
		// The base list must be mutable, since both checks add to it.
		List<Exception> exceptions = super.validate(value);

		// check joinInfo for invalid profile attribute usage
		if (value.getJoinInfo() != null) {
			exceptions.addAll(profileAttributesValidator.validate(
					value.getJoinInfo().toString(),
					new ErrorDescriptor()
							.setErrorCode("domain.schema.resources.joinInfo.profile.attribute.exception")
							.setMessage("joinInfo contains invalid profile attribute")
			));
		}

		validateJoinInfo(value, exceptions);

		return exceptions;
	}

	/**
	 * One IllegalParameterValueException naming the element covers null join info, null joins and
	 * an empty join list alike; the converter needs at least one join to find its main alias.
	 */
	protected void validateJoinInfo(JoinResourceGroupElement resourceElement, List<Exception> exceptions) {
		JoinInfo joinInfoElement = resourceElement.getJoinInfo();
		if (joinInfoElement == null || joinInfoElement.getJoins() == null || joinInfoElement.getJoins().isEmpty()) {
			exceptions.add(
					new IllegalParameterValueException(
							new ErrorDescriptor()
									.setErrorCode("domain.schema.resources.join.joins.empty")
									.setMessage("Join info in " + resourceElement.getName() + " must have joins")
									.addProperties(new ClientProperty("elementName", resourceElement.getName()))
					)
			);
		}
	}
}
