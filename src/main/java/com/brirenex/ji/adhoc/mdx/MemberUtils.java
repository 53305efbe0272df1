/*
 * Selects members from a list by predicate. filter copies, in input order, each member the
 * MemberFilter accepts into a new list. The level helpers compare Member.getDepth with the bound,
 * and the child and parent helpers test MDXGenerator.isChildOrEqualTo against each given member.
 */
package com.brirenex.ji.adhoc.mdx;

import java.util.ArrayList;
import java.util.List;

import org.olap4j.metadata.Member;

public class MemberUtils {

	public static List<Member> filter(List<Member> mlist, MemberFilter filter) {
		List<Member> result = new ArrayList<Member>();

		for (Member m : mlist) {
			if (filter.include(m)) {
				result.add(m);
			}
		}

		return result;
	}

	public static List<Member> getMembersOnLevel(List<Member> mlist, final int level) {
		return filter(mlist,
				new MemberFilter() {
			public boolean include(Member m) {
				return m.getDepth() == level;
			}
		}
				);
	}

	public static List<Member> getMembersBelowLevel(List<Member> mlist, final int level) {
		return filter(mlist,
				new MemberFilter() {
			public boolean include(Member m) {
				return m.getDepth() > level;
			}
		}
				);
	}

	public static List<Member> getMembersAboveLevel(List<Member> mlist, final int level) {
		return filter(mlist,
				new MemberFilter() {
			public boolean include(Member m) {
				return m.getDepth() < level;
			}
		}
				);
	}

	public static List<Member> getChildMembers(List<Member> mlist, final List<Member> parents) {
		return filter(mlist,
				new MemberFilter() {
			public boolean include(Member m) {
				for (Member p : parents) {
					// A member is kept if it equals or descends from any parent. An empty parents
					// list keeps nothing.
					if (MDXGenerator.isChildOrEqualTo(m, p)) {
						return true;
					}
				}
				return false;
			}
		}
				);
	}

	public static List<Member> getParentMembers(List<Member> mlist, final List<Member> children) {
		return filter(mlist,
				new MemberFilter() {
			public boolean include(Member m) {
				for (Member child : children) {
					// A member is kept if it is any child's ancestor or the child itself. An empty
					// children list keeps nothing.
					if (MDXGenerator.isChildOrEqualTo(child, m)) {
						return true;
					}
				}
				return false;
			}
		}
				);
	}

	public static interface MemberFilter {
		boolean include(Member m);
	}
}
