package game;

/**
 * Linked list of GameObjects built from an array; rotate() takes the head off
 * and appends it to a second chain.
 */
public final class RingList
{
   private GameObject head;
   private GameObject tail;
   public GameObject anchor;
   private GameObject first;
   private GameObject last;

   /**
    * With a null or one-element array the constructor returns early, leaving head and tail null,
    * so rotate() returns null straight away.
    */
   public RingList(GameObject[] objects)
   {
      int j;
      if ((objects == null) || (objects.length < 2))
      {
         return;
      }
      this.head = objects[0];
      this.tail = objects[(objects.length - 1)];
      for (j = 0; j < objects.length; j++)
      {
         // The links run backwards: previous points to the next array element and next to the one
         // before, so rotate() walks from objects[0] via previous.
         objects[j].previous = ((j < objects.length - 1) ? objects[(j + 1)] : null);
         objects[j].next = ((j > 0) ? objects[(j - 1)] : null);
      }
   }

   public final GameObject rotate()
   {
      if (this.head != null)
      {
         if (this.head.previous != null)
         {
            // Detach the new head from the node being taken so the taken chain does not link back
            // into the remaining list.
            this.head.previous.next = null;
         }
         GameObject nextHead = this.head.previous;
         this.head.previous = null;
         if (this.last != null)
         {
            // Taken nodes join the second chain through next, so last.previous always points at
            // the most recently rotated node.
            this.head.next = this.last;
            this.last.previous = this.head;
         }
         this.last = this.head;
         if (this.first == null)
         {
            this.first = this.head;
         }
         if (this.anchor == null)
         {
            this.anchor = this.head;
         }
         // Once the last array element is taken, tail goes null so moveToEnd starts a fresh end
         // from that object.
         if (this.tail == this.head)
         {
            this.tail = null;
         }
         GameObject taken = this.head;
         this.head = nextHead;
         return taken;
      }

      return null;
   }

   /**
    * Moves the object to the end of the list.
    * @param gameObject to be moved
    */
   public final void moveToEnd(GameObject gameObject)
   {
      // Unlinks gameObject from whichever chain holds it, then repairs head, tail, first, anchor
      // and last if they pointed at it.
      if (gameObject.next != null)
      {
         gameObject.next.previous = gameObject.previous;
      }
      if (gameObject.previous != null)
      {
         gameObject.previous.next = gameObject.next;
      }
      if (this.first == gameObject)
      {
         this.first = gameObject.previous;
      }
      if (this.anchor == gameObject)
      {
         this.anchor = gameObject.previous;
      }
      if (this.last == gameObject)
      {
         this.last = gameObject.next;
      }
      if (this.head == gameObject)
      {
         this.head = gameObject.previous;
      }
      if (this.tail == gameObject)
      {
         this.tail = gameObject.next;
      }
      gameObject.previous = null;

      // Becomes head only when the first chain is empty; otherwise it is just attached after tail.
      if (this.head == null)
      {
         this.head = gameObject;
         gameObject.next = null;
      }
      if (this.tail != null)
      {
         gameObject.next = this.tail;
         this.tail.previous = gameObject;
      }
      else
      {
         gameObject.next = null;
      }
      this.tail = gameObject;
   }
}
