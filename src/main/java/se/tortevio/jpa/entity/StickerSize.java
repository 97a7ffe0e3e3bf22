/*
 * Maps a named sticker size with height and width from stickersize and exposes it through the web
 * StickerSize interface. Remote callers get a RemoteStickerSize copy, and the named query loads
 * all rows.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import se.tortevio.Remote.Remotable;
import se.tortevio.serverapi.print.RemoteStickerSize;

@Entity
@Table(name="stickersize")
@NamedQuery(name = "PrintConfigurationQueries.FindAllStickerSizes", query = "SELECT b FROM StickerSize b")
@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class StickerSize implements se.tortevio.commons.web.StickerSize, Remotable, Serializable{
    private static final long serialVersionUID = 1L;

	@Id
	@Column(name="ID")
	@Setter(AccessLevel.NONE)
	private int id;

	@Column(name="NAME")
	private String name;

	@Column(name="HIGHT")
	private int hight;

	@Column(name="WIDTH")
	private int width;

	/**
	 * Instantiates a new sticker size.
	 *
	 * @param size sticker size to set from
	 */
    public StickerSize(se.tortevio.commons.web.StickerSize size) {
        super();
        this.id = size.getId();
        this.name = size.getName();
        this.hight = size.getHight();
        this.width = size.getWidth();
    }

    /**
     * Builds a new RemoteStickerSize from this entity on each call.
     */
    @Override
	public Serializable getRemoteObject() {
		return new RemoteStickerSize(this);
	}
}
