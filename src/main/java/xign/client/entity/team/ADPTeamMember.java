/*
 * Team member entity, an ADPEntity subtype kept by name, with no fields of its own.
 */
package xign.client.entity.team;

import com.experitest.utils.DontObfuscate;

import xign.client.entity.ADPEntity;

@DontObfuscate
public class ADPTeamMember extends ADPEntity {
}
