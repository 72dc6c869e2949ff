/*
 * Checks how ADPTeam orders teams by their best membership and applies the free provisioning rule,
 * building teams from plain fields through two helpers.
 */
package xign.client.entity.team;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ADPTeamTest {

	private static ADPTeamMembership membership(String platform, ProgramName name) {
		ADPTeamMembership membership = new ADPTeamMembership();
		membership.platform = platform;
		membership.name = name;
		return membership;
	}

	private static ADPTeam team(String type, ADPTeamMembership... memberships) {
		ADPTeam team = new ADPTeam();
		team.type = type;
		// List.of gives an unmodifiable list and rejects null memberships.
		team.memberships = List.of(memberships);
		return team;
	}

	@Test
	void teamsSortByTheirBestMembership() {
		ADPTeam free = team("Individual", membership("ios", ProgramName.Free));
		ADPTeam developer = team("Company", membership("ios", ProgramName.Free), membership("ios", ProgramName.Developer));
		ADPTeam enterprise = team("Company", membership("ios", ProgramName.Enterprise));
		// Developer beats Free because it is declared earlier in ProgramName.
		assertEquals(ProgramName.Developer, developer.bestMembership().name);

		List<ADPTeam> teams = new ArrayList<>(List.of(free, developer, enterprise));
		Collections.sort(teams);
		// An ascending sort puts the team with the best membership first: Enterprise, then
		// Developer, then Free.
		assertEquals(List.of(enterprise, developer, free), teams);
	}

	@Test
	void freeProvisioningNeedsIndividualTeamWithOnlyFreeIosMemberships() {
		assertTrue(team("Individual", membership("ios", ProgramName.Free)).isFreeProvisioningProgram());
		assertFalse(team("Individual", membership("ios", ProgramName.Free), membership("ios", ProgramName.Developer)).isFreeProvisioningProgram());
		// A Developer membership on macos does not count; only the ios memberships must all be
		// Free.
		assertTrue(team("Individual", membership("ios", ProgramName.Free), membership("macos", ProgramName.Developer)).isFreeProvisioningProgram());
		// The team type must also be Individual.
		assertFalse(team("Company", membership("ios", ProgramName.Free)).isFreeProvisioningProgram());
	}
}
