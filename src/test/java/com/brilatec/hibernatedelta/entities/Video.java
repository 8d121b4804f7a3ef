/*
 * JOINED subclass of Media; VIDEO holds minutes and an id referring to MEDIA.
 */
package com.brilatec.hibernatedelta.entities;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "VIDEO")
public class Video extends Media {

    private int minutes;
}
